/*
 * Type 0 calls markReadForChat for the intent's chat id, ignores exceptions and yields Unit; other
 * types yield ReminderStore.load for that id.
 */
package helium314.keyboard.latin.ai

import android.content.Context

internal class ReminderIntentAction(private val context: Context, private val intent: LaunchIntent.Reminder, private val type: Int) {
    suspend operator fun invoke() = when (type) {
        0 -> {
            try { ReminderStore.markReadForChat(context, intent.chatId) } catch (e: Exception) {}
            Unit
        }
        else -> ReminderStore.load(context, intent.chatId)
    }
}
