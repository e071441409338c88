/*
 * Closes a chat's context menu and then launches the layout edit dialog coroutine for that chat's
 * id.
 */
package helium314.keyboard.latin.ai

import android.content.Context
import androidx.compose.runtime.MutableState
import helium314.keyboard.settings.dialogs.LayoutEditDialogCoroutine
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class ChatLayoutEditAction(
    private val meta: ConversationStore.ChatMeta,
    private val scope: CoroutineScope,
    private val menuState: MutableState<ConversationStore.ChatMeta?>,
    private val context: Context,
    private val kind: Int,
) : () -> Unit {
    override fun invoke() {
        val id = meta.id
        // Clearing menuState first hides the menu before the dialog work is launched.
        menuState.value = null
        // kind 0 maps to 1, and any other kind maps to 2.
        val job = LayoutEditDialogCoroutine(context, id, null, if (kind == 0) 1 else 2)
        scope.launch(block = job)
    }
}
