/*
 * Forwards chat and reminder lookups to ConversationStore and ReminderStore using appContext, and
 * appends streamed text to the pending message.
 */
package helium314.keyboard.latin.ai

internal suspend fun ChatViewModel.deleteStoredChat(id: String) = ConversationStore.delete(appContext, id)

internal suspend fun ChatViewModel.getReminder(id: String) = ReminderStore.get(appContext, id)

internal fun ChatViewModel.loadStoredChat(id: String) = ConversationStore.load(appContext, id)

internal suspend fun ChatViewModel.appendToPendingMessage(text: String) {
    // Only the last pending message grows; if no message is pending, the text is dropped.
    val idx = messages.indexOfLast { it.isPending }
    if (idx >= 0) {
        val msg = messages[idx]
        messages[idx] = msg.copy(content = msg.content + text)
    }
}
