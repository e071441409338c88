/*
 * Compose section that lists the Whisper models on a speech server and lets the user pick,
 * download or delete them. On first composition it loads the installed models on Dispatchers.IO
 * into a snapshot list. Installed models get a radio row and Delete. The rest of whisperModelIds
 * get Download. All rows share the downloading, status and error states with WhisperModelAction.
 * Buttons stay enabled only while downloading is false, which allows one operation at a time.
 * Every server request probes the configured URLs again through whisperUrl.
 */
package helium314.keyboard.settings.screens

import android.content.SharedPreferences
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.selection.selectable
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.core.content.edit
import helium314.keyboard.latin.ai.AiServiceSync
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** faster-whisper models the Whisper server can download. */
val whisperModelIds = listOf("tiny", "base", "small", "medium", "large-v3").map { "Systran/faster-whisper-$it" }

/** The Whisper server's URL (primary, else fallback) that answers; requests go there. */
private fun whisperUrl(prefs: SharedPreferences): String {
    // Missing or blank keys drop out after normalization, leaving zero, one or two candidates in
    // primary-then-fallback order.
    val urls = listOf(prefs.getString("whisper_url", ""), prefs.getString("whisper_url_fallback", ""))
        .map { AiServiceSync.normalizeOllamaUrl(it.orEmpty()) }.filter { it.isNotBlank() }
    // The first URL whose model list loads wins. If none answers, the first configured URL is
    // still returned, so the later request fails on its own. This throws only when no URL is set.
    return urls.firstOrNull { runCatching { AiServiceSync.fetchOpenAiCompatibleModels(it, null) }.isSuccess } ?: urls.firstOrNull()
        ?: throw java.io.IOException("No Whisper URL configured")
}

/** The Whisper models installed on the server; empty when it can't be reached. */
fun listWhisperModels(prefs: SharedPreferences): List<String> =
    runCatching { AiServiceSync.fetchOpenAiCompatibleModels(whisperUrl(prefs), null).filter { "whisper" in it } }.getOrDefault(emptyList())

/** POST (download) or DELETE a model on the Whisper server; throws when the server refuses. */
fun whisperServerRequest(prefs: SharedPreferences, method: String, modelId: String) {
    // The model id keeps its slash, e.g. Systran/faster-whisper-small, and is inserted into the
    // path as is.
    AiServiceSync.http(method, "${whisperUrl(prefs)}/v1/models/$modelId", readTimeout = 600000)
}

/** Whisper models on the server: pick the one to use, download and delete (WhisperModelAction). */
@Composable
fun WhisperModelSection(prefs: SharedPreferences) {
    val scope = rememberCoroutineScope()
    val installed = remember { mutableStateListOf<String>() }
    val selected = remember { mutableStateOf<String?>(prefs.getString("whisper_model", "")) }
    // Nullable so null can mark a delete in progress. The buttons test == false, so both true and
    // null disable them.
    val downloading = remember { mutableStateOf<Boolean?>(false) }
    val status = remember { mutableStateOf<String?>(null) }
    val statusIsError = remember { mutableStateOf(false) }
    val errorText = remember { mutableStateOf<String?>(null) }
    // Keyed on Unit, so the list loads once when the section enters composition, not on each
    // recomposition.
    LaunchedEffect(Unit) {
        // Same query as listWhisperModels, but the failure is kept so it can be reported instead
        // of showing an empty list.
        withContext(Dispatchers.IO) { runCatching { AiServiceSync.fetchOpenAiCompatibleModels(whisperUrl(prefs), null).filter { "whisper" in it } } }
            .onSuccess { installed.clear(); installed.addAll(it) }
            .onFailure {
                @Suppress("UNCHECKED_CAST")
                reportWhisperError(status as MutableState<String>, statusIsError)
            }
    }
    Text("Whisper models", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleSmall)
    // Choosing a row saves the id to whisper_model at once. A saved model that is not installed
    // leaves every radio unchecked.
    for (id in installed) Row(Modifier.fillMaxWidth().selectable(selected.value == id) {
        selected.value = id
        prefs.edit { putString("whisper_model", id) }
    }, verticalAlignment = Alignment.CenterVertically) {
        RadioButton(selected.value == id, null)
        Text(id.removePrefix("Systran/faster-whisper-"), Modifier.weight(1f))
        // This argument order (prefs and installed before status) selects WhisperModelAction's
        // delete variant. The Download button below uses the other order.
        TextButton({ WhisperModelAction(id, scope, downloading, prefs, installed, status, statusIsError, errorText, selected)() },
            enabled = downloading.value == false) { Text("Delete") }
    }
    // The set difference keeps whisperModelIds order and skips models already installed. Installed
    // ids outside that list appear only in the rows above.
    for (id in whisperModelIds - installed.toSet()) Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Text(id.removePrefix("Systran/faster-whisper-"), Modifier.weight(1f))
        TextButton({ WhisperModelAction(id, scope, downloading, status, statusIsError, prefs, installed, errorText, selected)() },
            enabled = downloading.value == false) { Text("Download") }
    }
    // Status is drawn in the error colour when statusIsError is set, otherwise in BrandTeal, and
    // not at all while it is null.
    status.value?.let { Text(it, color = if (statusIsError.value) MaterialTheme.colorScheme.error else BrandTeal, style = MaterialTheme.typography.bodySmall) }
}
