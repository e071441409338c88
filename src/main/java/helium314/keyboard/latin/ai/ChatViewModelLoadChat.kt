/*
 * Marks a chat's reminders as read, swallowing any store error, and saves a loaded chat through
 * ConversationStore.
 */
package helium314.keyboard.latin.ai

internal fun ChatViewModel.markChatRead(chat: ConversationStore.StoredChat) {
    try { ReminderStore.markReadForChat(appContext, chat.id) } catch (_: Exception) {}
}

private fun ChatViewModel.saveLoadedChat(chat: ConversationStore.StoredChat) = ConversationStore.save(appContext, chat)
