/*
 * Runs one chat action for meta. A classId of 0 deletes the chat and tells deleteChat whether it
 * is the current one; any other value toggles the chat's pin. Either call is launched in the view
 * model's scope.
 */
package helium314.keyboard.latin.ai

import androidx.compose.runtime.MutableState
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch

class ChatDeletePinAction(
    val model: ChatViewModel,
    val meta: ConversationStore.ChatMeta,
    val ctxMenu: MutableState<ConversationStore.ChatMeta?>,
    val classId: Int,
) : () -> Unit {
    override fun invoke() {
        when (classId) {
            0 -> {
                val id = meta.id
                val isActive = id == model.currentChatId
                model.viewModelScope.launch {
                    model.deleteChat(id, isActive)
                }
                // This is cleared straight after the launch, so it never waits for the coroutine
                // to finish.
                ctxMenu.value = null
            }
            else -> {
                val id = meta.id
                val pinned = meta.pinned
                model.viewModelScope.launch {
                    model.togglePin(id, pinned)
                }
                ctxMenu.value = null
            }
        }
    }
}
