/*
 * Builds the settings screen that manages models on an Ollama server, along with the helpers its
 * buttons call. All form, list and download state lives in one remembered WizardState. The screen
 * passes that state, one object at a time, to ModelWizardScaffold and the card classes, so every
 * piece of code writes into the same MutableState objects. The helpers follow one pattern. They
 * first set busy flags on the calling thread, then launch the network work on Dispatchers.IO, and
 * the results come back through those states, with statusMessage and statusIsError carrying any
 * error text.
 */
package helium314.keyboard.settings.screens

import android.content.SharedPreferences
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TextFieldColors
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.currentComposer
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.material3.OutlinedTextField
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import helium314.keyboard.compat.androidx.compose.runtime.invokeComposable
import helium314.keyboard.latin.ai.AiDialogComponentsActions
import helium314.keyboard.latin.ai.AiServiceSync
import helium314.keyboard.latin.utils.prefs
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Context sizes the Memory slider picks from (index 0..4). */
val contextSteps = listOf(2048, 4096, 8192, 16384, 32768)

/** Models offered in the download picker. */
val curatedModels = listOf(
    OllamaModel("llama3.2:1b", "1.3 GB", "Small, fast general model"),
    OllamaModel("llama3.2:3b", "2.0 GB", "General model"),
    OllamaModel("qwen2.5:0.5b", "0.4 GB", "Tiny multilingual model"),
    OllamaModel("gemma3:1b", "0.8 GB", "Small Google model"),
    OllamaModel("mistral:7b", "4.1 GB", "Strong general model"),
)

/**
 * These slot contents are top-level values, so the same lambda instance is handed over on every
 * composition.
 */
val pickModelButtonContent: @Composable RowScope.() -> Unit = { Text("Choose from the list") }
val modelPickerTitle: @Composable () -> Unit = { Text("Download model") }
val customModelPlaceholder: @Composable () -> Unit = { Text("Model name") }
val downloadButtonContent: @Composable RowScope.() -> Unit = { Text("Download") }

/** Ollama model names: lower-case letters, digits, ., _ and -, with an optional :tag. */
private val modelNameRegex = Regex("[a-z0-9][a-z0-9._-]*(:[a-z0-9._-]+)?")

/** The Model Wizard: ModelWizardScaffold's scaffold over the wizard's state, loaded from the Ollama server. */
@Composable
fun ModelWizardScreen(prefs: SharedPreferences) {
    // Coroutines launched through this scope are cancelled when the screen leaves composition,
    // which also cancels in-flight deletes and refreshes started from the dialog.
    val scope = rememberCoroutineScope()
    // The URL is read once per composition lifetime, so a changed ollama_url only takes effect
    // when the screen is recreated. A missing key uses the localhost default, and a stored null
    // becomes "" before normalization.
    val url = remember { AiServiceSync.normalizeOllamaUrl(prefs.getString("ollama_url", "http://localhost:11434") ?: "") }
    // The state is kept with `remember`, not `rememberSaveable`, so it survives recomposition but
    // starts over when the screen is recreated.
    val s = remember { WizardState() }
    // Keyed on Unit, this runs once when the screen enters composition. The fetch is moved off the
    // main thread and fills the lists and flags in place.
    LaunchedEffect(Unit) {
        withContext(Dispatchers.IO) {
            fetchOllamaModels(true, url, prefs, s.isLoading, s.baseModels, s.customModels, s.baseModel, s.statusMessage, s.statusIsError)
        }
    }
    val colors = brandOutlinedTextFieldColors(BrandTeal)
    // An empty name counts as valid, so no error shows before typing. `matches` needs the whole
    // string to fit the pattern: "writer:v2" passes, while "Writer" (upper case) and "my model"
    // (space) fail.
    val nameValid = s.name.value.isEmpty() || s.name.value.matches(modelNameRegex)
    // The scaffold is built with positional arguments, so their order must match its parameter
    // list. The returned object is then called directly with the current composer. The brand
    // colour is passed as its packed bits, and the cards turn it back with Color(color.toULong()).
    ModelWizardScaffold(
        BrandTeal.value.toLong(), s.baseModels, s.customModels, prefs, colors, s.isLoading, nameValid, scope, url, s.isEditing, s.name,
        s.showBaseModelPicker, s.baseModel, s.isGeneratingPrompt, s.systemPrompt, s.showPromptModelPicker, s.statusMessage,
        s.statusIsError, s.temperature, s.ctxIndex, s.isSaving, s.showAddSection, s.isPulling, s.baseModelsExpanded, s.showCuratedPicker,
        s.pullProgress, s.pullStatus, s.pullName, s.pullError, s.showRemoveSection, s.removeConfirm, 0,
    ).invoke(null, currentComposer, 0)
    // The name is copied into a local so the dialog's lambdas keep the name shown at this
    // composition, even after removeConfirm is cleared.
    val toDelete = s.removeConfirm.value
    if (toDelete != null) androidx.compose.material3.AlertDialog(
        onDismissRequest = { s.removeConfirm.value = null },
        title = { Text("Delete '$toDelete'?") },
        confirmButton = {
            TextButton(onClick = {
                s.removeConfirm.value = null
                scope.launch(Dispatchers.IO) {
                    // The confirmation is cleared before the delete starts, so the dialog closes
                    // at once while the request runs on IO.
                    deleteModelAndReport(url, toDelete, s.statusMessage, s.statusIsError, scope, prefs, s.isLoading, s.baseModels, s.customModels, s.baseModel)
                }
            }) { Text("Delete") }
        },
        dismissButton = { TextButton(onClick = { s.removeConfirm.value = null }) { Text("Cancel") } },
    )
}

/**
 * One holder for every piece of wizard state. The defaults give a temperature of 0.2 and context
 * index 1, which is contextSteps[1] = 4096 tokens.
 */
private class WizardState {
    val baseModels = mutableStateListOf<String>()
    val customModels = mutableStateListOf<String>()
    val isLoading = mutableStateOf(false)
    val isEditing = mutableStateOf(false)
    val name = mutableStateOf("")
    val showBaseModelPicker = mutableStateOf(false)
    val baseModel = mutableStateOf("")
    val isGeneratingPrompt = mutableStateOf(false)
    val systemPrompt = mutableStateOf("")
    val showPromptModelPicker = mutableStateOf(false)
    val statusMessage = mutableStateOf("")
    val statusIsError = mutableStateOf(false)
    val temperature = mutableFloatStateOf(0.2f)
    val ctxIndex = mutableIntStateOf(1)
    val isSaving = mutableStateOf(false)
    val showAddSection = mutableStateOf(false)
    val isPulling = mutableStateOf(false)
    val baseModelsExpanded = mutableStateOf(false)
    val showCuratedPicker = mutableStateOf(false)
    val pullProgress = mutableFloatStateOf(0f)
    val pullStatus = mutableStateOf("")
    val pullName = mutableStateOf("")
    val pullError = mutableStateOf<String?>(null)
    val showRemoveSection = mutableStateOf(false)
    val removeConfirm = mutableStateOf<String?>(null)
}

/** Reloads both model lists from the server. */
fun refreshModels(
    scope: CoroutineScope, ollamaUrl: String, prefs: SharedPreferences, isLoading: MutableState<Boolean>,
    baseModels: SnapshotStateList<String>, customModels: SnapshotStateList<String>, baseModel: MutableState<String>,
    statusMessage: MutableState<String>, statusIsError: MutableState<Boolean>,
) {
    // This returns at once. The caller sees the outcome only through the lists, the loading flag
    // and the status states.
    scope.launch(Dispatchers.IO) {
        fetchOllamaModels(true, ollamaUrl, prefs, isLoading, baseModels, customModels, baseModel, statusMessage, statusIsError)
    }
}

/** The refresh's other form (ModelRefreshWork): reloads the lists and fills [modelName]'s base model and prompt; blocks. */
fun refreshModels(
    showLoading: Boolean, modelName: String, prefs: SharedPreferences, name: MutableState<String>, baseModels: SnapshotStateList<String>,
    installedModels: SnapshotStateList<String>, parentModel: MutableState<String>, systemPrompt: MutableState<String>, loaded: MutableState<Boolean>,
) {
    // With showLoading false, `loaded` keeps its value, so a quiet refresh does not switch the
    // screen back to its loading look.
    if (showLoading) loaded.value = false
    val url = AiServiceSync.resolveOllamaBaseUrl(prefs)
    AiServiceSync.customModelCache.clear()
    // A failed list fetch is swallowed, and the lists keep their previous contents.
    val split = runCatching { AiServiceSync.fetchModelsSplit(url) }.getOrNull()
    if (split != null) updateModelLists(baseModels, split, installedModels, parentModel)
    AiServiceSync.fetchModelDetails(url, modelName)?.let {
        // This only runs when details came back. The tag is dropped, so "writer:latest" becomes
        // "writer". With no details, name, parent and prompt stay unchanged.
        name.value = modelName.substringBefore(':')
        parentModel.value = it.parentModel
        systemPrompt.value = it.system
    }
    loaded.value = true
}

/** Shows the server's lists; a base model no longer on the server is deselected. */
fun updateModelLists(
    baseModels: SnapshotStateList<String>, split: AiServiceSync.ModelsSplit, customModels: SnapshotStateList<String>, baseModel: MutableState<String>,
) {
    // Both lists are replaced wholesale rather than merged. If the selected base, say "gemma3:1b",
    // was removed on the server, the selection drops back to "".
    baseModels.clear()
    baseModels.addAll(split.baseModels)
    customModels.clear()
    customModels.addAll(split.customModels)
    if (baseModel.value !in split.baseModels) baseModel.value = ""
}

/**
 * This builds an AiDialogComponentsActions over the six form states, calls it immediately, and
 * returns whatever that call returns.
 */
fun resetModelForm(
    name: MutableState<String>, baseModel: MutableState<String>, systemPrompt: MutableState<String>,
    temperature: MutableFloatState, ctxIndex: MutableIntState, isEditing: MutableState<Boolean>,
) = AiDialogComponentsActions(name, baseModel, systemPrompt, temperature, ctxIndex, isEditing)()

/** Creates (or, while editing, updates) the custom model on the server; onModelSaved reports the result. */
fun saveModel(
    isNameValid: Boolean, scope: CoroutineScope, name: MutableState<String>, baseModel: MutableState<String>, isSaving: MutableState<Boolean>,
    statusMessage: MutableState<String>, serverUrl: String, systemPrompt: MutableState<String>, temperature: MutableFloatState,
    ctxIndex: MutableIntState, isEditing: MutableState<Boolean>, statusIsError: MutableState<Boolean>, prefs: SharedPreferences,
    isLoading: MutableState<Boolean>, baseModels: SnapshotStateList<String>, customModels: SnapshotStateList<String>,
) {
    // An invalid name does nothing at all, and no status message is set. isSaving is raised on the
    // calling thread so the busy state shows before the request starts.
    if (!isNameValid) return
    isSaving.value = true
    scope.launch(Dispatchers.IO) {
        createCustomModel(serverUrl, name, baseModel, systemPrompt, temperature, ctxIndex, isSaving, isEditing, statusMessage,
            statusIsError, scope, prefs, isLoading, baseModels, customModels)
    }
}

/** Asks [model] to turn the short description in [systemPrompt] into a full system prompt, and puts the answer there. */
fun generateSystemPrompt(
    scope: CoroutineScope, showPicker: MutableState<Boolean>, isGenerating: MutableState<Boolean>, serverUrl: String,
    systemPrompt: MutableState<String>, statusMessage: MutableState<String>, statusIsError: MutableState<Boolean>, model: String,
) {
    // The picker closes and the flag rises before the launch. The description is read now, so
    // edits made while the request runs do not change what is sent.
    showPicker.value = false
    isGenerating.value = true
    val description = systemPrompt.value
    scope.launch(Dispatchers.IO) {
        val result = runCatching {
            // The model is addressed with an "ollama:" prefix, so "llama3.2:1b" becomes
            // "ollama:llama3.2:1b". Preferences come from AiServiceSync.appContext, not from the
            // screen's prefs.
            AiServiceSync.processWithModelAndInstruction(description, "ollama:$model",
                "Write a concise system prompt for an AI assistant that does the following. Answer with the prompt only.",
                AiServiceSync.appContext.prefs(), null).trim()
        }
        // State is touched only on the main thread. isGenerating is cleared on both success and
        // failure, and a blank answer leaves the typed description in place.
        withContext(Dispatchers.Main) {
            isGenerating.value = false
            result.onSuccess { if (it.isNotBlank()) systemPrompt.value = it }
                .onFailure { statusMessage.value = "Error generating prompt: ${it.message}"; statusIsError.value = true }
        }
    }
}

/** Picker callback of the download section: pulls the chosen model. */
fun DownloadPickedModel(
    showPicker: MutableState<Boolean>, scope: CoroutineScope, isPulling: MutableState<Boolean>, pullProgress: MutableFloatState,
    pullStatus: MutableState<String>, statusIsError: MutableState<Boolean>, ollamaUrl: String, statusMessage: MutableState<String>,
    pullName: MutableState<String>, prefs: SharedPreferences, baseModel: MutableState<String>, baseModels: SnapshotStateList<String>,
    customModels: SnapshotStateList<String>, isLoading: MutableState<Boolean>, pullError: MutableState<String?>,
): (Pair<String, String>) -> Unit = { picked ->
    showPicker.value = false
    launchPull(picked.second, scope, isPulling, pullProgress, pullStatus, statusIsError, ollamaUrl, statusMessage, pullName, prefs,
        baseModel, baseModels, customModels, isLoading, pullError)
}

/** Download button of the download section: pulls the typed model name. */
fun DownloadCustomModel(
    pullName: MutableState<String>, scope: CoroutineScope, isPulling: MutableState<Boolean>, pullProgress: MutableFloatState,
    pullStatus: MutableState<String>, statusIsError: MutableState<Boolean>, ollamaUrl: String, statusMessage: MutableState<String>,
    prefs: SharedPreferences, baseModel: MutableState<String>, baseModels: SnapshotStateList<String>,
    customModels: SnapshotStateList<String>, isLoading: MutableState<Boolean>, pullError: MutableState<String?>,
): () -> Unit = {
    launchPull(pullName.value.trim(), scope, isPulling, pullProgress, pullStatus, statusIsError, ollamaUrl, statusMessage, pullName, prefs,
        baseModel, baseModels, customModels, isLoading, pullError)
}

/**
 * Shared by both download callbacks. The typed form arrives trimmed, so " phi3 " is pulled as
 * "phi3". startPull streams the progress and hands the end result to onPullFinished on the main
 * thread.
 */
private fun launchPull(
    name: String, scope: CoroutineScope, isPulling: MutableState<Boolean>, pullProgress: MutableFloatState, pullStatus: MutableState<String>,
    statusIsError: MutableState<Boolean>, ollamaUrl: String, statusMessage: MutableState<String>, pullName: MutableState<String>,
    prefs: SharedPreferences, baseModel: MutableState<String>, baseModels: SnapshotStateList<String>,
    customModels: SnapshotStateList<String>, isLoading: MutableState<Boolean>, pullError: MutableState<String?>,
) {
    isPulling.value = true
    // The bar is reset so a previous pull's final value does not show at the start of the next
    // one.
    pullProgress.floatValue = 0f
    pullStatus.value = "Starting download of $name…"
    scope.launch(Dispatchers.IO) {
        startPull(ollamaUrl, name, pullProgress, pullStatus, isPulling, statusMessage, statusIsError, pullName, scope, prefs, isLoading,
            baseModels, customModels, baseModel, pullError)
    }
}

/** Scaffold card: the wizard's create/update form. */
class ModelWizardFormCard(
    val color: Long, val enabled: Boolean, val colors: TextFieldColors, val baseModels: SnapshotStateList<String>,
    val customModels: SnapshotStateList<String>, val scope: CoroutineScope, val url: String, val isEditing: MutableState<*>,
    val name: MutableState<*>, val showBaseModelPicker: MutableState<*>, val baseModel: MutableState<*>, val isGenerating: MutableState<*>,
    val systemPrompt: MutableState<*>, val showPromptModelPicker: MutableState<*>, val statusMessage: MutableState<String>,
    val statusIsError: MutableState<Boolean>, val temperature: MutableFloatState, val ctxIndex: MutableIntState,
    val prefs: SharedPreferences, val isSaving: MutableState<*>, val isLoading: MutableState<Boolean>,
) : Function3<ColumnScope, Composer, Int, Unit> {
    /**
     * The casts are unchecked: the element type is erased, so a state holding another type would
     * only fail where a value is read or written, not here.
     */
    @Suppress("UNCHECKED_CAST")
    override fun invoke(scope: ColumnScope, composer: Composer, changed: Int) = invokeComposable(composer) {
        // `this.scope` is required because the invoke parameter `scope` (the ColumnScope) hides
        // the CoroutineScope property of the same name.
        ModelWizardFormContent(Color(color.toULong()), enabled, colors, baseModels, customModels, this.scope, url,
            isEditing as MutableState<Boolean>, name as MutableState<String>, showBaseModelPicker as MutableState<Boolean>,
            baseModel as MutableState<String>, isGenerating as MutableState<Boolean>, systemPrompt as MutableState<String>,
            showPromptModelPicker as MutableState<Boolean>, statusMessage, statusIsError, temperature, ctxIndex, prefs,
            isSaving as MutableState<Boolean>, isLoading)()
    }
}

/** Scaffold card: the download section. */
class DownloadModelCard(
    val color: Long, val scope: CoroutineScope, val url: String, val prefs: SharedPreferences, val isPulling: MutableState<Boolean>,
    val showPicker: MutableState<*>, val pullProgress: MutableFloatState, val pullStatus: MutableState<*>,
    val statusMessage: MutableState<String>, val statusIsError: MutableState<Boolean>, val pullName: MutableState<*>,
    val isLoading: MutableState<Boolean>, val baseModels: SnapshotStateList<String>, val customModels: SnapshotStateList<String>,
    val baseModel: MutableState<*>, val pullError: MutableState<*>, val colors: TextFieldColors,
) : Function3<ColumnScope, Composer, Int, Unit> {
    @Suppress("UNCHECKED_CAST")
    override fun invoke(scope: ColumnScope, composer: Composer, changed: Int) = invokeComposable(composer) {
        // Same pattern as the form card: the packed colour is turned back into a Color,
        // `this.scope` selects the property, and the star-projected states are cast back to their
        // element types.
        DownloadModelSection(Color(color.toULong()), this.scope, url, prefs, isPulling, showPicker as MutableState<Boolean>, pullProgress,
            pullStatus as MutableState<String>, statusIsError, statusMessage, pullName as MutableState<String>,
            baseModel as MutableState<String>, baseModels, customModels, isLoading, pullError as MutableState<String?>, colors)()
    }
}

/** Toggles a section flag (27: download section, 28: manage section). */
class SectionToggle(private val state: MutableState<Boolean>, private val classId: Int) : () -> Unit {
    override fun invoke() {
        // Each call flips the flag, so two calls restore the original value.
        state.value = !state.value
    }
}

/** Scaffold card: the lorebook, stored in ai_lorebook and given to the models as background knowledge. */
class LorebookCard(
    val prefs: SharedPreferences, val colors: TextFieldColors, val color: Long, val enabled: MutableState<Boolean>, val lorebook: MutableState<String>,
) : Function3<ColumnScope, Composer, Int, Unit> {
    override fun invoke(scope: ColumnScope, composer: Composer, changed: Int) = invokeComposable(composer) {
        // The editor works on a local copy taken at first composition. Typing is not stored until
        // Save is pressed.
        val text = remember { mutableStateOf(lorebook.value) }
        Row(Modifier.fillMaxWidth()) {
            Text("Lorebook", Modifier.weight(1f), color = Color(color.toULong()), fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
            Switch(enabled.value, { on ->
                enabled.value = on
                // Switching off clears both the local text and the stored lorebook by writing "".
                // Switching back on restores nothing.
                if (!on) { text.value = ""; TextPrefChange(prefs, lorebook, 2)("") }
            })
        }
        // The editor and its save button exist only while the switch is on.
        if (enabled.value) {
            OutlinedTextField(text.value, { text.value = it }, Modifier.fillMaxWidth(), colors = colors, minLines = 3,
                placeholder = { Text("Facts the AI should know: names, places, your style…") })
            OutlinedButton(onClick = { TextPrefChange(prefs, lorebook, 2)(text.value) }, colors = brandOutlinedButtonColors()) { Text("Save lorebook") }
        }
    }
}
