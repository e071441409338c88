/*
 * Pins, unpins or deletes chats: each function does its storage work on Dispatchers.IO, then drops
 * the affected ids from chatContentCache and refreshes the chat list on the calling context.
 */
package helium314.keyboard.latin.ai

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun ChatViewModel.togglePinChat(chatId: String, currentlyPinned: Boolean) {
    withContext(Dispatchers.IO) { storePinState(chatId, currentlyPinned) }
    chatContentCache.remove(chatId)
    // Mirrors the flipped value onto the open chat, so currentlyPinned true leaves
    // currentChatPinned false.
    if (chatId == currentChatId) currentChatPinned = !currentlyPinned
    refreshChatListSync()
}

internal suspend fun ChatViewModel.deleteChatAndRefresh(chatId: String, isCurrentChat: Boolean) {
    withContext(Dispatchers.IO) { deleteChatOnIo(chatId) }
    chatContentCache.remove(chatId)
    refreshChatListSync()
    if (isCurrentChat) startNewChat()
}

internal suspend fun ChatViewModel.bulkDeleteChatsAndRefresh(chatIds: List<String>, includesCurrentChat: Boolean) {
    withContext(Dispatchers.IO) {
        bulkDeleteChatsOnIo(chatIds)
    }
    for (id in chatIds) chatContentCache.remove(id)
    refreshChatListSync()
    if (includesCurrentChat) startNewChat()
}
