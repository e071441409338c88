/*
 * Imports a three-file T5 ONNX model that the user picks into app-private storage, and hosts the
 * state for the on-device section. Picked documents are copied on an IO thread. The list of files
 * still missing then sets both the status line and modelLoaded. A preference listener mirrors
 * onnx_enabled, so changes made elsewhere show here.
 */
package helium314.keyboard.settings.screens

import android.content.Context
import android.content.SharedPreferences
import android.net.Uri
import android.provider.OpenableColumns
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.currentComposer
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.File

/** The files of a T5 ONNX model, imported into the app's storage. */
val onnxModelFiles = listOf("encoder_model.onnx", "decoder_model_merged.onnx", "tokenizer.json")

fun onnxModelDir(context: Context) = File(context.filesDir, "onnx_t5")

/** Copies the picked files whose names the model needs; returns the names still missing. */
private fun importOnnxFiles(context: Context, uris: List<Uri>): List<String> {
    // The directory is created first so the copies have a target. A document's name comes from its
    // display-name column, falling back to the URI's last path segment.
    val dir = onnxModelDir(context).apply { mkdirs() }
    for (uri in uris) {
        val name = context.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use {
            if (it.moveToFirst()) it.getString(0) else null
        } ?: uri.lastPathSegment?.substringAfterLast('/')
        // Only the three expected names are copied. Picking the same name twice keeps the last
        // copy written.
        if (name in onnxModelFiles) context.contentResolver.openInputStream(uri)?.use { input -> File(dir, name!!).outputStream().use { input.copyTo(it) } }
    }
    // Completeness is checked on disk, so earlier imports count. Picking only tokenizer.json after
    // both .onnx files were imported returns an empty list.
    return onnxModelFiles.filter { !File(dir, it).isFile }
}

/** The on-device (ONNX) section: OnnxSectionContent with the file picker and its state. */
@Composable
fun OnnxSection(prefs: SharedPreferences, context: Context, scope: CoroutineScope, color: Color) {
    val expanded = remember { mutableStateOf(false) }
    // This is computed once and afterwards changed only by an import.
    val modelLoaded = remember { mutableStateOf(onnxModelFiles.all { File(onnxModelDir(context), it).isFile }) }
    val status = remember { mutableStateOf("") }
    val enabled = remember { mutableStateOf(prefs.getBoolean("onnx_enabled", false)) }
    // The listener is tied to this prefs instance and removed on dispose, so no callback outlives
    // the section.
    DisposableEffect(prefs) {
        val listener = SharedPreferences.OnSharedPreferenceChangeListener { p, key -> if (key == "onnx_enabled") enabled.value = p.getBoolean(key, false) }
        prefs.registerOnSharedPreferenceChangeListener(listener)
        onDispose { prefs.unregisterOnSharedPreferenceChangeListener(listener) }
    }
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.OpenMultipleDocuments()) { uris ->
        if (uris.isEmpty()) return@rememberLauncherForActivityResult
        scope.launch {
            // Exceptions from copying are caught on the IO thread. Both outcomes then update
            // status on the scope's own dispatcher.
            val missing = withContext(Dispatchers.IO) { runCatching { importOnnxFiles(context, uris) } }
            missing.onSuccess {
                modelLoaded.value = it.isEmpty()
                status.value = if (it.isEmpty()) "Model files imported" else "Missing: ${it.joinToString()}"
            }.onFailure { status.value = "Import failed: ${it.message}" }
        }
    }
    // The colour goes in as packed bits, and the content object is called directly with the
    // current composer.
    OnnxSectionContent(enabled.value, prefs, launcher, color.value.toLong(), context, scope, expanded, modelLoaded, status)
        .invoke(currentComposer, 0)
}

/** Labels of the ONNX section's buttons. */
internal val onnxEnableLabel: @Composable RowScope.() -> Unit = { Text("Use on-device model") }
internal val onnxPickLabel: @Composable RowScope.() -> Unit = { Text("Pick model files") }
internal val onnxLoadLabel: @Composable RowScope.() -> Unit = { Text("Load model") }
