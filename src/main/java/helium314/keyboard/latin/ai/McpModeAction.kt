/*
 * Type 0 shows a short toast; any other type calls ReminderStore.markReadForChat with a null chat
 * id and ignores exceptions.
 */
package helium314.keyboard.latin.ai

import android.content.Context
import android.widget.Toast

class McpModeAction(private val context: Context, private val type: Int) {
    suspend operator fun invoke() {
        when (type) {
            0 -> Toast.makeText(context, "MCP Execute mode", Toast.LENGTH_SHORT).show()
            else -> try { ReminderStore.markReadForChat(context, null) } catch (e: Exception) {}
        }
    }
}
