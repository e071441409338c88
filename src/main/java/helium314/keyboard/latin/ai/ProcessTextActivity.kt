/*
 * Answers the system's process-text action. The text selected in another app arrives as
 * EXTRA_PROCESS_TEXT, the user picks a model or preset and an instruction, and the answer streamed
 * through AiStreamBridge goes back as the activity result. onCreate creates the shared states once
 * and hands the same objects to the initialiser, the dialog content and the model picker.
 * applySelection keeps selectedIndex, isCustom and instruction consistent with each other.
 * launchSaveTask waits for the stream to leave STREAMING, and only a DONE outcome fills result,
 * whose effect sets RESULT_OK and finishes.
 */
package helium314.keyboard.latin.ai

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.window.Dialog
import androidx.lifecycle.lifecycleScope
import helium314.keyboard.R
import helium314.keyboard.latin.utils.Theme
import helium314.keyboard.latin.utils.prefs
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

/** ACTION_PROCESS_TEXT: runs an instruction on the text selected in another app and returns the answer as EXTRA_PROCESS_TEXT. */
class ProcessTextActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Set before the screen is initialised, so the AiServiceSync calls that follow see an
        // application context.
        AiServiceSync.appContext = applicationContext
        // A missing extra becomes an empty string, never null.
        val text = intent.getCharSequenceExtra(Intent.EXTRA_PROCESS_TEXT)?.toString().orEmpty()
        val prefs = prefs()
        val models = mutableStateListOf<ModelItem>()
        // -1 means nothing is selected until a selection is resolved.
        val selectedIndex = mutableIntStateOf(-1)
        val isCustom = mutableStateOf(false)
        val instruction = mutableStateOf("")
        val showDialog = mutableStateOf(false)
        val result = mutableStateOf<String?>(null)
        val loaded = mutableStateOf(false)
        // It receives the same state objects the UI below reads, so anything it fills in shows up
        // in the dialog.
        initProcessTextScreen(models, prefs, lifecycleScope, this, selectedIndex, isCustom, instruction, loaded)
        setContent {
            Theme(false) {
                ProcessTextDialogContent({ finish() }, models, this, text, selectedIndex, mutableStateOf(false), showDialog, isCustom,
                    instruction, lifecycleScope, prefs, result)
                // The picker shows while showDialog is true; tapping outside it sets the flag back
                // to false.
                if (showDialog.value) Dialog(onDismissRequest = { showDialog.value = false }) {
                    ModelPickerContent(models, this, selectedIndex, isCustom, instruction, lifecycleScope, prefs, showDialog, loaded)
                }
                val stream = AiStreamBridge.state.collectAsState().value
                // Keyed on the stream state, so the toast fires once each time the state becomes
                // ERROR, not on every recomposition.
                LaunchedEffect(stream) {
                    if (stream == AiStreamBridge.State.ERROR) Toast.makeText(this@ProcessTextActivity,
                        getString(R.string.ai_error_prefix, AiStreamBridge.errorMessage), Toast.LENGTH_LONG).show()
                }
                // null, the initial value, does nothing. A non-null answer is returned to the
                // calling app and the activity closes.
                LaunchedEffect(result.value) {
                    val answer = result.value ?: return@LaunchedEffect
                    setResult(RESULT_OK, Intent().putExtra(Intent.EXTRA_PROCESS_TEXT, answer))
                    finish()
                }
            }
        }
    }
}

/** Selects entry [index]; a preset shows its own prompt as the instruction. */
internal fun applySelection(models: List<ModelItem>, context: Context, selectedIndex: MutableIntState, isCustom: MutableState<Boolean>,
                            instruction: MutableState<String>, index: Int) {
    // A preset shows its own prompt, or a placeholder string when its prompt is empty. Switching
    // from a preset to a plain model clears the instruction so the preset's prompt is not sent as
    // typed text, while switching between plain models keeps it. isCustom is written last because
    // the branch reads its old value.
    val item = models[index]
    if (item.isCustomPreset) instruction.value = item.customPrompt.ifEmpty { context.getString(R.string.ai_custom_no_prompt) }
    else if (isCustom.value) instruction.value = ""
    selectedIndex.intValue = index
    isCustom.value = item.isCustomPreset
}

/** Selects [saved] if listed, else the first entry. */
internal fun resolveSavedModelSelection(models: List<ModelItem>, selectedIndex: MutableIntState, context: Context, isCustom: MutableState<Boolean>,
                                        instruction: MutableState<String>, saved: String) {
    // Matches on modelValue, not on display name. With an empty list nothing is applied, and
    // selectedIndex keeps its value.
    val index = models.indexOfFirst { it.modelValue == saved }
    if (index >= 0) applySelection(models, context, selectedIndex, isCustom, instruction, index)
    else if (models.isNotEmpty()) applySelection(models, context, selectedIndex, isCustom, instruction, 0)
}

@Composable
internal fun SectionLabel(text: String) = Text(text, style = MaterialTheme.typography.labelMedium)

/**
 * The custom-prompt prefix string, trimmed of surrounding whitespace, serves as the hint.
 */
@Composable
internal fun CustomPresetHint() = Text(stringResource(R.string.ai_custom_prompt_prefix).trim(), style = MaterialTheme.typography.bodySmall)

/** The Ollama server's models (cached for the next start); the cached list when it can't be reached. */
internal fun fetchOllamaModels(prefs: SharedPreferences): List<ModelItem> = try {
    val url = AiServiceSync.resolveOllamaBaseUrl(prefs)
    // Each server name becomes the display name "name (Ollama)" with the value "ollama:name", so
    // llama3 gives "llama3 (Ollama)" and "ollama:llama3". The fresh list is cached under its URL
    // before it is returned.
    AiServiceSync.fetchOllamaModels(url).map { ModelItem("$it (Ollama)", "ollama:$it") }.also { SecureApiKeys.writeOllamaCache(prefs, url, it) }
} catch (e: Exception) {
    // Any failure, including resolving the URL, falls back to the cached list whichever URL it was
    // stored for, or to an empty list.
    SecureApiKeys.cachedOllamaModels(prefs)
}

/** Run: streams the answer of the selected model into AiStreamBridge and puts the finished text into [result]. */
internal fun CoroutineScope.launchSaveTask(models: SnapshotStateList<ModelItem>, selectedIndex: MutableIntState, instruction: MutableState<String>,
                                           text: String, prefs: SharedPreferences, result: MutableState<String?>) {
    // Requires selectedIndex to point into models.
    val item = models[selectedIndex.intValue]
    // A preset passes an empty instruction, so the preset's own prompt takes effect; a plain model
    // sends the typed instruction.
    ProcessTextStartPreview(this, text, item, if (item.isCustomPreset) "" else instruction.value, prefs).invoke()
    launch {
        // Suspends until the state first differs from STREAMING. Only DONE copies the text into
        // result, so an error or a cancel leaves the activity open.
        if (AiStreamBridge.state.first { it != AiStreamBridge.State.STREAMING } == AiStreamBridge.State.DONE)
            result.value = AiStreamBridge.text.value
    }
}

/** Streams [text] through the model of [item], with [instruction] or else the preset's prompt. */
internal fun streamPreview(text: String, item: ModelItem, instruction: String, prefs: SharedPreferences, handle: AiCancelRegistry.CancelHandle) {
    try {
        // Every callback checks the handle, so a cancelled run neither appends text nor marks the
        // stream DONE; the first callback does nothing.
        AiServiceSync.processWithModelAndInstructionStream(text, item.modelValue, instruction.ifEmpty { item.customPrompt }, prefs, {},
            { if (!AiCancelRegistry.isCancelled(handle)) AiStreamBridge.append(it) }, { if (!AiCancelRegistry.isCancelled(handle)) AiStreamBridge.state.value = AiStreamBridge.State.DONE }, handle)
    } catch (e: Exception) {
        // A failure is reported only when the run was not cancelled, with the exception text used
        // when there is no message.
        if (!AiCancelRegistry.isCancelled(handle)) AiStreamBridge.error(e.message ?: e.toString())
    } finally {
        // The handle is cleared whether the call returned or threw.
        AiCancelRegistry.clear(handle)
    }
}
