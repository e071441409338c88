package helium314.keyboard.latin.ai

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.util.UUID

internal fun ChatViewModel.markOllamaUnreachable() { ollamaReachable = false }

/** Bump [capabilityTick] so any UI reading it re-reads. */
internal fun ChatViewModel.bumpCapabilityTick() { capabilityTick += 1 }

/**
 * Saves the current chat. Assigns an id and a title taken from the first user message
 * when missing, then stores all non-pending messages and refreshes the chat list.
 */
internal suspend fun ChatViewModel.persistCurrentChatBody(firstUserText: String, modelValue: String) {
    val now = System.currentTimeMillis()
    // The id is assigned on the first save only and reused by every later save of this chat.
    if (currentChatId == null) currentChatId = UUID.randomUUID().toString()
    if (currentChatTitle == null) {
        val clean = firstUserText.trim().replace(Regex("\\s+"), " ")
        // Whitespace runs collapse to one space, so a 50-character message keeps its first 40
        // characters, minus trailing spaces, plus "…".
        currentChatTitle = if (clean.length > 40) clean.take(40).trimEnd() + "…" else clean
    }
    // Zero means never saved, so createdAt is fixed once while updatedAt changes on every save.
    if (currentChatCreatedAt == 0L) currentChatCreatedAt = now
    val createdAt = currentChatCreatedAt
    val storable = messages.filter { !it.isPending }
    // The chat's temperature override is read fresh so it is kept on every save.
    val snapshot = ConversationStore.StoredChat(
        id = currentChatId!!,
        title = currentChatTitle ?: "",
        modelValue = modelValue,
        createdAt = createdAt,
        updatedAt = now,
        messages = storable.map { m ->
            ConversationStore.StoredMessage(
                role = m.role,
                content = m.content,
                modelLabel = m.modelLabel,
                isError = m.isError,
                attachments = m.attachments.map {
                    ConversationStore.StoredAttachment(it.path, it.mimeType)
                },
                tokenCount = m.tokenCount,
            )
        },
        isPinned = currentChatPinned,
        systemPrompt = currentChatSystemPrompt,
        temperature = currentChatTemperature,
    )
    withContext(Dispatchers.IO) { ConversationStore.save(appContext, snapshot) }
    // Drop the cached content for this id so later reads do not get the pre-save copy.
    chatContentCache.remove(snapshot.id)
    refreshChatListSync()
}
