/*
 * Suspending wrapper returning ReminderStore.load for a chat id, which may be null.
 */
package helium314.keyboard.latin.ai

import android.content.Context

private class ReminderLoadAction(private val context: Context, private val chatId: String?) {
    suspend operator fun invoke(): List<Reminder> = ReminderStore.load(context, chatId)
}
