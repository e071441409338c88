/*
 * Merges freshly fetched Ollama and OpenAI-compatible models into the shared model list, picks the
 * selection again by its stored id and then marks loading as finished. Fetched entries are
 * recognised by the "ollama:" and "openai:" prefixes of modelValue. Every other entry keeps its
 * order and stays ahead of the fetched ones. One merge takes the saved id from its caller; the
 * other reads it from preferences. The file also starts the wizard's model refresh on the IO
 * dispatcher, and it copies the details of an existing model into the wizard fields.
 */
package helium314.keyboard.latin.ai

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import helium314.keyboard.settings.screens.contextSteps
import helium314.keyboard.settings.screens.refreshModels
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

// Swaps the cached Ollama and OpenAI-compatible entries for the fetched ones and restores the given selection.
internal fun refreshModelsOnStart(
    models: SnapshotStateList<ModelItem>,
    ollama: List<ModelItem>,
    openai: List<ModelItem>,
    savedModel: String,
    selectedIndex: MutableIntState,
    context: Context,
    isCustom: MutableState<Boolean>,
    instruction: MutableState<String>,
    loaded: MutableState<Boolean>,
) {
    // Example: [gemini:a, ollama:x, openai:y] merged with fetched ollama [ollama:z] and an empty
    // openai list gives [gemini:a, ollama:z]. Old fetched entries are dropped even when a fetch
    // comes back empty.
    val kept = models.filterNot { it.modelValue.startsWith("ollama:") || it.modelValue.startsWith("openai:") }
    models.clear()
    models.addAll(kept)
    models.addAll(ollama)
    models.addAll(openai)
    // The selection is resolved only after the list is rebuilt, because the indices shift when
    // entries are removed or added.
    resolveSavedModelSelection(models, selectedIndex, context, isCustom, instruction, savedModel)
    // Setting this last turns the Refresh button back on only once the list and the selection
    // agree.
    loaded.value = true
}

// Same as refreshModelsOnStart, but restores the model currently stored in the preferences.
internal fun refreshModelsFromPreferences(
    models: SnapshotStateList<ModelItem>,
    ollama: List<ModelItem>,
    openai: List<ModelItem>,
    preferences: SharedPreferences,
    selectedIndex: MutableIntState,
    context: Context,
    isCustom: MutableState<Boolean>,
    instruction: MutableState<String>,
    loaded: MutableState<Boolean>,
) {
    val kept = models.filterNot { it.modelValue.startsWith("ollama:") || it.modelValue.startsWith("openai:") }
    models.clear()
    models.addAll(kept)
    models.addAll(ollama)
    models.addAll(openai)
    // The Elvis fallback also covers a null value stored under the key, so the id is never null.
    val preference = preferences.getString("ai_model", "gemini:gemini-2.5-flash") ?: "gemini:gemini-2.5-flash"
    resolveSavedModelSelection(models, selectedIndex, context, isCustom, instruction, preference)
    loaded.value = true
}

/**
 * Only launches the refresh and returns right away, without waiting for it to finish.
 */
internal suspend fun refreshModelsAndLaunch(
    scope: CoroutineScope,
    modelName: String,
    preferences: SharedPreferences,
    name: MutableState<String>,
    baseModels: SnapshotStateList<String>,
    installedModels: SnapshotStateList<String>,
    parentModel: MutableState<String>,
    systemPrompt: MutableState<String>,
    loaded: MutableState<Boolean>,
) {
    scope.launch(Dispatchers.IO) { refreshModels(true, modelName, preferences, name, baseModels, installedModels, parentModel, systemPrompt, loaded) }
}

// Fills the wizard fields from the details of an existing model; nothing happens without details.
internal fun applyModelDetails(
    details: AiServiceSync.ModelDetails?,
    modelName: String,
    name: MutableState<String>,
    baseModels: SnapshotStateList<String>,
    parentModel: MutableState<String>,
    systemPrompt: MutableState<String>,
    temperature: MutableFloatState,
    contextIndex: MutableIntState,
    loaded: MutableState<Boolean>,
) {
    if (details != null) {
        name.value = modelName.substringBefore(":")
        // A blank parent falls back to the first base model, or to an empty string when there are
        // no base models.
        parentModel.value = details.parentModel.ifBlank { baseModels.firstOrNull() ?: "" }
        systemPrompt.value = details.system
        temperature.floatValue = details.temperature
        // first context step that covers the model's context size, else the second step
        contextIndex.intValue = contextSteps.indexOfFirst { it >= details.numCtx }.takeIf { it >= 0 } ?: 1
        // With null details nothing is assigned, so `loaded` keeps whatever value it had.
        loaded.value = true
    }
}
