package helium314.keyboard.settings.screens

import android.content.SharedPreferences
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.currentComposer
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.core.content.edit
import helium314.keyboard.latin.ai.AiServiceSync
import helium314.keyboard.latin.ai.SecureApiKeys
import helium314.keyboard.settings.SettingsDestination
import helium314.keyboard.settings.dialogs.ListPickerDialog
import kotlinx.coroutines.CoroutineScope

/** The AI settings screen: the tab row of AISettingsTabs over its four pages. */
@Composable
fun AISettingsScreen(prefs: SharedPreferences) {
    val scope = rememberCoroutineScope()
    val ollamaModels = remember { mutableStateListOf<String>() }
    val openAiModels = remember { mutableStateListOf<String>() }
    val selectedTab = remember { mutableIntStateOf(0) }
    val ollamaStatus = remember { mutableStateOf<ConnectionStatus>(ConnectionStatus.Idle) }
    val openAiStatus = remember { mutableStateOf<ConnectionStatus>(ConnectionStatus.Idle) }
    val checkOllama = { LocalModelActions({ ollamaStatus.value = it }, scope, prefs, ollamaModels, 0).run() }
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
        BrandHeader("AI settings")
        AISettingsTabs(
            BrandTeal, prefs, ollamaModels, openAiModels, scope, checkOllama, selectedTab,
            listOf("General", "Local", "Cloud", "Voice"), ollamaStatus, openAiStatus,
        )(this)
    }
}

/** Every model the pickers offer: cloud models, then the Ollama and OpenAI-compatible models last listed. */
private fun allModels(prefs: SharedPreferences, ollamaModels: List<String>, openAiModels: List<String>): List<Pair<String, String>> =
    AiServiceSync.CLOUD_MODELS +
        (ollamaModels.map { "$it (Ollama)" to "ollama:$it" }.ifEmpty { SecureApiKeys.cachedOllamaModels(prefs).map { it.displayName to it.modelValue } }) +
        (openAiModels.map { "$it (custom)" to "openai:$it" }.ifEmpty { SecureApiKeys.cachedOpenAiCompatibleModels(prefs).map { it.displayName to it.modelValue } })

private fun labelOf(models: List<Pair<String, String>>, value: String) = models.firstOrNull { it.second == value } ?: ((value.ifEmpty { "(not set)" }) to value)

/**
 * A row showing a model setting; tapping it opens a picker whose choice PrefChoiceAction stores
 * ([field] picks the key, [prefKey]: 0 ai_model_filter, 1 ai_conversation_model, 2 ai_inline_model, 5 ai_voice_model).
 */
@Composable
private fun ModelPrefRow(prefs: SharedPreferences, prefKey: String, field: Int, models: List<Pair<String, String>>, title: String, default: String = "") {
    val showPicker = remember { mutableStateOf(false) }
    val value = remember { mutableStateOf(prefs.getString(prefKey, default).orEmpty()) }
    Column(Modifier.padding(horizontal = 16.dp, vertical = 6.dp)) {
        if (field <= 2) ModelPrefRowContent(BrandTeal, labelOf(models, value.value), showPicker, field)()
        else {
            Text(title, color = BrandTeal, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.labelMedium)
            Text(labelOf(models, value.value).first, Modifier.fillMaxWidth().clickable { showPicker.value = true }.padding(vertical = 8.dp))
        }
    }
    if (showPicker.value) ListPickerDialog(
        onDismissRequest = { showPicker.value = false },
        items = models,
        onItemSelected = { value.value = it.second; PrefChoiceAction(field, prefs)(it) },
        title = { Text(title) },
        selectedItem = models.firstOrNull { it.second == value.value },
        getItemName = { it.first },
    )
}

/** A section whose header row toggles its content. */
@Composable
private fun ExpandableCard(title: String, content: @Composable androidx.compose.animation.AnimatedVisibilityScope.() -> Unit) {
    val expanded = remember { mutableStateOf(false) }
    BrandCard(null) {
        Row(Modifier.fillMaxWidth().clickable { expanded.value = !expanded.value }, horizontalArrangement = Arrangement.SpaceBetween) {
            Text(title, color = BrandTeal, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
            Text(if (expanded.value) "▲" else "▼", color = BrandTeal)
        }
        AnimatedVisibility(expanded.value, content = content)
    }
}

@Composable
fun GeneralTab(prefs: SharedPreferences, ollamaModels: SnapshotStateList<String>, openAiModels: SnapshotStateList<String>) {
    val models = allModels(prefs, ollamaModels, openAiModels)
    val filters = listOf("Local and cloud models" to "both", "Local models only" to "local", "Cloud models only" to "cloud")
    ModelPrefRow(prefs, "ai_model_filter", 0, filters, "Model filter", "both")
    ModelPrefRow(prefs, "ai_conversation_model", 1, models, "Conversation model")
    ModelPrefRow(prefs, "ai_inline_model", 2, models, "Inline model")
    val main = labelOf(models, prefs.getString("ai_model", "").orEmpty())
    ExpandableCard("Instruction and tools") {
        InstructionAndToolsContent(prefs, main, models, BrandTeal)(this, currentComposer, 0)
    }
}

@Composable
fun LocalTab(
    prefs: SharedPreferences, ollamaModels: SnapshotStateList<String>, openAiModels: SnapshotStateList<String>,
    ollamaStatus: ConnectionStatus, openAiStatus: ConnectionStatus, scope: CoroutineScope, checkOllama: () -> Unit,
    setOllamaStatus: (ConnectionStatus) -> Unit, setOpenAiStatus: (ConnectionStatus) -> Unit,
) {
    val context = LocalContext.current
    val selected = remember { mutableStateOf(prefs.getString("ai_model", "").orEmpty()) }
    // the pickers store the choice in the settings; the selectors show it
    DisposableEffect(prefs) {
        val listener = SharedPreferences.OnSharedPreferenceChangeListener { p, key -> if (key == "ai_model") selected.value = p.getString(key, "").orEmpty() }
        prefs.registerOnSharedPreferenceChangeListener(listener)
        onDispose { prefs.unregisterOnSharedPreferenceChangeListener(listener) }
    }
    val localModels = ollamaModels.map { it to "ollama:$it" }
    with(OllamaWizardSection(
        { SettingsDestination.navigateTo(SettingsDestination.ModelWizard) }, localModels, prefs, context, scope, BrandTeal,
        ollamaModels, openAiModels, selected.value, { selected.value = it }, ollamaStatus,
    )) {
        AnimatedVisibility(true) { Content() }
    }
    Row(Modifier.padding(horizontal = 16.dp), verticalAlignment = Alignment.CenterVertically) {
        Button(onClick = checkOllama, shape = RoundedCornerShape(8.dp), colors = brandButtonColors()) { Text("Check Ollama connection") }
    }
    val openAiExpanded = remember { mutableStateOf(false) }
    val openAiPicker = remember { mutableStateOf(false) }
    val openAiPairs = openAiModels.map { it to "openai:$it" }
    BrandCard(null) {
        OpenAiCompatServerSection(prefs, BrandTeal, openAiPairs, selected.value, openAiExpanded, setOpenAiStatus, scope,
            openAiModels, openAiStatus, openAiPicker)()
    }
    if (openAiPicker.value) ListPickerDialog(
        onDismissRequest = { openAiPicker.value = false },
        items = openAiPairs,
        onItemSelected = { saveLocalModelSelection(prefs, it) },
        title = { Text("Select model") },
        getItemName = { it.first },
    )
}

@Composable
fun CloudTab(prefs: SharedPreferences, ollamaModels: SnapshotStateList<String>) {
    ExpandableCard("API keys and presets", apiKeysContent(BrandTeal, ollamaModels, prefs))
    val models = AiServiceSync.CLOUD_MODELS
    val selected = remember { mutableStateOf(prefs.getString("ai_model", "").orEmpty()) }
    val showPicker = remember { mutableStateOf(false) }
    BrandCard(null) { defaultCloudModelContent(BrandTeal, selected.value.isNotBlank(), selected.value, showPicker)() }
    if (showPicker.value) ListPickerDialog(
        onDismissRequest = { showPicker.value = false },
        items = models,
        onItemSelected = { selected.value = it.second; PrefChoiceAction(3, prefs)(it) },
        title = { Text("Default cloud model") },
        selectedItem = models.firstOrNull { it.second == selected.value },
        getItemName = { it.first },
    )
}

@Composable
fun VoiceTab(prefs: SharedPreferences, ollamaModels: SnapshotStateList<String>, openAiModels: SnapshotStateList<String>) {
    val whisperUrl = remember { mutableStateOf(prefs.getString("whisper_url", "").orEmpty()) }
    val whisperFallback = remember { mutableStateOf(prefs.getString("whisper_url_fallback", "").orEmpty()) }
    BrandCard(null) {
        Text("Whisper server", color = BrandTeal, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
        OutlinedTextField(whisperUrl.value, TextPrefChange(prefs, whisperUrl, 0), Modifier.fillMaxWidth(),
            label = { Text("Whisper server URL") }, singleLine = true, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Uri))
        OutlinedTextField(whisperFallback.value, TextPrefChange(prefs, whisperFallback, 1), Modifier.fillMaxWidth(),
            label = { Text("Fallback Whisper URL") }, singleLine = true, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Uri))
    }
    BrandCard(null) { WhisperModelSection(prefs) }
    BrandCard(null) { VoiceModesSection(prefs) }
    ModelPrefRow(prefs, "ai_voice_model", 5, allModels(prefs, ollamaModels, openAiModels), "Voice model")
}

/** A text setting: shows its value (or [defaultHint]); tapping opens an editor with Save. */
@Composable
fun EditablePrefField(
    prefs: SharedPreferences, prefKey: String, label: String, defaultHint: String, description: String? = null,
    keyboardType: KeyboardType = KeyboardType.Text, singleLine: Boolean = false,
) {
    val value = remember { mutableStateOf(prefs.getString(prefKey, "").orEmpty()) }
    val editing = remember { mutableStateOf(false) }
    val text = remember { mutableStateOf(value.value) }
    Column(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 6.dp)) {
        Text(label, color = BrandTeal, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.labelMedium)
        if (!editing.value) {
            Text(value.value.ifBlank { defaultHint }, Modifier.fillMaxWidth().clickable { text.value = value.value; editing.value = true }
                .padding(vertical = 8.dp), style = MaterialTheme.typography.bodyLarge)
        } else {
            OutlinedTextField(text.value, { text.value = it }, Modifier.fillMaxWidth(), singleLine = singleLine,
                label = { Text(label) }, keyboardOptions = KeyboardOptions(keyboardType = keyboardType))
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedButton(onClick = { editing.value = false }, colors = brandOutlinedButtonColors()) { Text("Cancel") }
                Button(onClick = {
                    value.value = text.value.trim()
                    prefs.edit { putString(prefKey, value.value) }
                    editing.value = false
                }, colors = brandButtonColors()) { Text("Save") }
            }
        }
        if (description != null && editing.value) Text(description, style = MaterialTheme.typography.bodySmall)
    }
}

/** An API key field: the key is kept by SecureApiKeys, never in the settings. */
@Composable
fun EditableSecretField(key: String, label: String, placeholder: String, description: String? = null) {
    val apiKey = remember { mutableStateOf(SecureApiKeys.getKey(key)) }
    val expanded = remember { mutableStateOf(false) }
    val text = remember { mutableStateOf("") }
    Column(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 4.dp)) {
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text(label, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.labelMedium)
                Text(if (apiKey.value.isBlank()) "Not set" else "Set (…${apiKey.value.takeLast(4)})", style = MaterialTheme.typography.bodySmall)
            }
            OutlinedButton(onClick = { text.value = apiKey.value; expanded.value = !expanded.value },
                content = setupButtonLabel(BrandTeal, expanded, apiKey))
        }
        if (expanded.value) {
            OutlinedTextField(text.value, { text.value = it }, Modifier.fillMaxWidth(), singleLine = true,
                placeholder = { Text(placeholder) }, label = { Text(label) }, visualTransformation = PasswordVisualTransformation())
            if (description != null) Text(description, style = MaterialTheme.typography.bodySmall)
            Button(onClick = {
                SecureApiKeys.setKey(key, text.value)
                apiKey.value = text.value.trim()
                expanded.value = false
            }, colors = brandButtonColors()) { Text("Save") }
        }
    }
}

/** The Ollama server card: URLs, the last connection check and the default local model. */
@Composable
fun WizardCardContent(
    expanded: MutableState<Boolean>, preferences: SharedPreferences, color: Color, models: List<Pair<String, String>>,
    selectedModel: String, onModelSelected: (String) -> Unit, scope: CoroutineScope, openAiModels: List<String>,
    status: ConnectionStatus, showPicker: MutableState<Boolean>,
) {
    Row(Modifier.fillMaxWidth().clickable { expanded.value = !expanded.value }, horizontalArrangement = Arrangement.SpaceBetween) {
        Text("Ollama server", color = color, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
        Text(if (expanded.value) "▲" else "▼", color = color)
    }
    ConnectionStatusText(status, color)
    if (expanded.value) {
        EditablePrefField(preferences, "ollama_url", "Ollama URL", "http://localhost:11434", null, KeyboardType.Uri, true)
        EditablePrefField(preferences, "ollama_url_fallback", "Alternate connection (optional)", "Tap to enter your LAN URL…",
            "Used automatically when the primary URL is unreachable.", KeyboardType.Uri, true)
    }
    LocalModelSelector(color, models, selectedModel.startsWith("ollama:"), selectedModel, showPicker).Content()
}

@Composable
fun ConnectionStatusText(status: ConnectionStatus, color: Color) {
    when (status) {
        is ConnectionStatus.Connecting -> Text("Connecting…", style = MaterialTheme.typography.bodyMedium)
        is ConnectionStatus.Connected -> {
            Text("Connected (${status.modelCount} models)", color = color, style = MaterialTheme.typography.bodyMedium)
            status.details?.let { Text(it, style = MaterialTheme.typography.bodySmall) }
        }
        is ConnectionStatus.Failed -> Text("Failed: ${status.error}", color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
        else -> {}
    }
}

/** Stores the chosen local model as the main model. */
fun saveLocalModelSelection(prefs: SharedPreferences, model: Pair<String, String>) = prefs.edit { putString("ai_model", model.second) }

fun testOpenAiCompatConnection(onTest: (ConnectionStatus) -> Unit, scope: CoroutineScope, prefs: SharedPreferences, models: MutableList<String>) =
    LocalModelActions(onTest, scope, prefs, models, 1).run()

/** Set when a setting takes effect only after the app restarts. */
var needsRestart = false
