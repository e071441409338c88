package helium314.keyboard.latin.ai

import android.content.Context
import android.content.SharedPreferences
import helium314.keyboard.R
import sh.calvin.reorderable.ReorderableLazyListState
import helium314.keyboard.compat.sh.calvin.reorderable.reorderableKeys

/**
 * Load, flip and save run under a lock on ConversationStore, so writers that lock the same object
 * cannot interleave. The new value is always the inverse of currentlyPinned. If no entry exists
 * for chatId, nothing is saved.
 */
internal fun ChatViewModel.storePinState(chatId: String, currentlyPinned: Boolean) {
    synchronized(ConversationStore) {
        ConversationStore.load(appContext, chatId)?.let {
            ConversationStore.save(appContext, it.copy(isPinned = !currentlyPinned))
        }
    }
}

internal fun fetchOllamaModelsCached(prefs: SharedPreferences, context: Context, forceRefresh: Boolean): List<helium314.keyboard.latin.ai.ModelItem> {
    val filter = prefs.getString("ai_model_filter", "both") ?: "both"
    // With the "cloud" filter, no Ollama request is made and the cache is not read.
    if (filter == "cloud") return emptyList()
    val configuredUrl = prefs.getString("ollama_url", "http://localhost:11434") ?: "http://localhost:11434"
    val configuredNorm = AiServiceSync.normalizeOllamaUrl(configuredUrl)
    val fallbackNorm = AiServiceSync.normalizeOllamaUrl(prefs.getString("ollama_url_fallback", "") ?: "")
    if (!forceRefresh) {
        // The cache lookup uses both the configured and fallback URLs. forceRefresh skips it and
        // always goes to the network.
        SecureApiKeys.readOllamaCache(prefs, configuredNorm, fallbackNorm)?.let { return it }
    }
    val resolvedUrl = AiServiceSync.resolveOllamaBaseUrl(prefs)
    // On any failure, even with forceRefresh, the cached list is returned, or an empty list if
    // there is none.
    return try {
        AiServiceSync.fetchOllamaModels(resolvedUrl).map { m ->
            val suffix = context.getString(R.string.ai_model_suffix_ollama)
            val detail = AiServiceSync.fetchModelDetails(resolvedUrl, m)
            // a model built on top of another one carries its own system prompt
            val isDerived = detail != null && detail.parentModel.isNotBlank()
            // Only derived models get a description, their own system prompt. A blank prompt gives
            // "".
            val desc = if (isDerived && detail != null) (detail.system.takeIf { it.isNotBlank() } ?: "") else ""
            ModelItem("$m$suffix", "ollama:$m", desc, isDerived)
        }.also { SecureApiKeys.writeOllamaCache(prefs, resolvedUrl, it) }
    } catch (_: Exception) { SecureApiKeys.readOllamaCache(prefs, configuredNorm, fallbackNorm) ?: emptyList() }
}

internal fun updateReorderableKey(reorderableState: ReorderableLazyListState, key: Any, currentlyPinned: Boolean) {
    if (currentlyPinned) reorderableState.reorderableKeys.add(key) else reorderableState.reorderableKeys.remove(key)
}
