/*
 * Runs the callback for its kind. For kind 9, target must be a UiMessage, and its content is
 * copied; any other kind does nothing.
 */
package helium314.keyboard.settings

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import helium314.keyboard.latin.ai.UiMessage

/** Small callbacks chosen by kind; 9 copies a chat message and closes the message sheet. */
class CopyMessageAction(private val context: Context, private val target: Any?, private val state: MutableState<*>, private val kind: Int) : () -> Unit {
    @Suppress("UNCHECKED_CAST")
    override fun invoke() {
        when (kind) {
            9 -> {
                // If the clipboard service is null, nothing is copied, but the toast still shows
                // and state is still set to null, which closes the sheet.
                context.getSystemService(ClipboardManager::class.java)?.setPrimaryClip(ClipData.newPlainText("message", (target as UiMessage).content))
                Toast.makeText(context, "Copied", Toast.LENGTH_SHORT).show()
                (state as MutableState<Any?>).value = null
            }
        }
    }
}
