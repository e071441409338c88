/*
 * Suspending helpers that do storage work on Dispatchers.IO, then update in-memory chat state back
 * on the caller's context.
 */
package helium314.keyboard.latin.ai

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun ChatViewModel.renameChatTitle(chatId: String, newTitle: String) {
    withContext(Dispatchers.IO) {
        saveChatTitle(chatId, newTitle)
    }

    // Dropping the cached content forces the next load to read the renamed chat.
    chatContentCache.remove(chatId)
    if (chatId == currentChatId) {
        currentChatTitle = newTitle
    }

    // Refreshed after the title is saved so the list shows the new name.
    refreshChatListSync()
}

internal suspend fun ChatViewModel.appendReminderMessage(detail: String?, reminderId: String?) {
    val reminder = withContext(Dispatchers.IO) {
        consumeReminder(reminderId)
    }

    // With reminder text "Call" and detail "late" the message is "⏰ Reminder: Call" plus a blank
    // line and "(late)"; missing parts are simply omitted.
    val text = if (reminder != null && detail != null) {
        "⏰ Reminder: ${reminder.text}\n\n($detail)"
    } else if (reminder != null) {
        "⏰ Reminder: ${reminder.text}"
    } else if (detail != null) {
        "⏰ Reminder\n\n($detail)"
    } else {
        "⏰ Reminder"
    }

    messages.add(UiMessage("assistant", text, "", false, false))
}
