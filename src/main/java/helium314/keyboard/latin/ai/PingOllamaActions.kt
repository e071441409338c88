package helium314.keyboard.latin.ai

import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

internal fun ChatViewModel.reminderListForContext() =
    ReminderStore.all(appContext)

internal fun ChatViewModel.collectReminderState(): Pair<Set<ContextIndexer.Entry>, Boolean> {
    // Reading the reminders may fail; fall back to no entries then.
    val reminderEntries = synchronized(ReminderStore) {
        try {
            ReminderStore.all(appContext)
                .asSequence()
                .filter { it.repeat && it.text.isNotBlank() }
                .map {
                    // Only repeating reminders with non-blank text get here, keyed "reminder:<id>"
                    // with text cut to 160 characters.
                    ContextIndexer.Entry(
                        "reminder:${it.id}",
                        ContextIndexer.SystemSourceType.REMINDER_LABEL,
                        it.text.take(160)
                    )
                }
                .toSet()
        } catch (e: Exception) {
            emptySet<ContextIndexer.Entry>()
        }
    }
    val hasUnreadUnscoped = ReminderStore.hasUnreadUnscoped(appContext)
    return Pair(reminderEntries, hasUnreadUnscoped)
}

/** Seed initial model selection and chat list work for this VM. */
internal fun ChatViewModel.initModelSelection() {
    // The model list loads only on the first call with an empty list; every call still launches
    // the indexing and the ping below.
    if (allModels.isEmpty()) {
        allModels += SecureApiKeys.loadCloudPresets(prefs)
        allModels += SecureApiKeys.loadCloudModels(prefs)
        allModels += SecureApiKeys.cachedOllamaModels(prefs)
        allModels += SecureApiKeys.cachedOpenAiCompatibleModels(prefs)
        // The selection to restore, with the older key as fallback.
        val saved = prefs.getString("ai_conversation_model", "") ?: ""
        val fallback = prefs.getString("ai_model", "") ?: ""
        val chain = listOf(saved, fallback)
        // Add a picker entry for a saved model that is not in the list,
        // labelled with its provider suffix.
        for (key in chain) {
            if (key.isNotBlank() && allModels.none { it.modelValue == key }) {
                // A key with no colon keeps its whole text as the tag and gets no suffix;
                // "ollama:llama3" becomes "llama3 (Ollama)".
                val tag = key.substringAfter(":").ifBlank { key }
                val suffix = when (key.substringBefore(":", "")) {
                    "ollama" -> " (Ollama)"
                    "openai" -> " (custom)"
                    else -> ""
                }
                allModels += ModelItem(tag + suffix, key)
            }
        }
        // Preference runs saved, then fallback, then the first model; null only when the list is
        // empty.
        selectedModel = allModels.firstOrNull { it.modelValue == saved }
            ?: allModels.firstOrNull { it.modelValue == fallback }
                    ?: allModels.firstOrNull()
    }
    viewModelScope.launch(Dispatchers.IO) { refreshUnscopedReminderState() }
    viewModelScope.launch { pingOllama() }
}

/** Kick off the Ollama model lookup when the selected model is an Ollama model. */
internal fun ChatViewModel.startOllamaSearch() {
    val current = selectedModel?.modelValue ?: return
    // Non-Ollama models load no capabilities.
    if (!current.startsWith("ollama:")) return
    val tag = current.removePrefix("ollama:")
    viewModelScope.launch(Dispatchers.IO) { loadOllamaCapabilities(tag) }
}

/** Launch the Ollama model refresh on the view model scope. */
internal fun ChatViewModel.startModelRefresh() {
    viewModelScope.launch { refreshOllamaModels() }
}
