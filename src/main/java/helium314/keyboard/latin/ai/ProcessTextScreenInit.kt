/*
 * Fills the model list in a fixed order: cloud presets, cloud models, cached Ollama models, then
 * cached OpenAI-compatible models. It selects the saved model, or the first entry if that id is
 * missing. It then fetches fresh Ollama and OpenAI-compatible lists in the background and merges
 * them through refreshModelsOnStart.
 */
package helium314.keyboard.latin.ai

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.snapshots.SnapshotStateList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal fun initProcessTextScreen(
    models: SnapshotStateList<ModelItem>,
    preferences: SharedPreferences,
    scope: CoroutineScope,
    context: Context,
    selectedIndex: MutableIntState,
    isCustom: MutableState<Boolean>,
    instruction: MutableState<String>,
    loaded: MutableState<Boolean>,
) {
    // Clearing first means a second call rebuilds the list instead of adding duplicates.
    models.clear(); models.addAll(SecureApiKeys.loadCloudPresets(preferences)); models.addAll(SecureApiKeys.loadCloudModels(preferences))
    models.addAll(SecureApiKeys.cachedOllamaModels(preferences)); models.addAll(SecureApiKeys.cachedOpenAiCompatibleModels(preferences))
    val saved = preferences.getString("ai_model", "gemini:gemini-2.5-flash") ?: "gemini:gemini-2.5-flash"
    val idx = models.indexOfFirst { it.modelValue == saved }
    // With no match and an empty list, nothing is applied and selectedIndex keeps its old value.
    if (idx >= 0) applySelection(models, context, selectedIndex, isCustom, instruction, idx) else if (models.isNotEmpty()) applySelection(models, context, selectedIndex, isCustom, instruction, 0)
    // the cached lists are shown at once, fresh ones replace them when loaded
    scope.launch(Dispatchers.IO) {
        val ollama = fetchOllamaModels(preferences)
        val openai = SecureApiKeys.fetchOpenAiCompatModelsForPrefs(preferences)
        // The id read before the fetch is passed along, so the same model is chosen again after
        // its index shifts.
        withContext(Dispatchers.Main) { refreshModelsOnStart(models, ollama, openai, saved, selectedIndex, context, isCustom, instruction, loaded) }
    }
}
