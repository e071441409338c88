/*
 * Handles the system-prompt editor's two clicks, chosen by classId. 0 saves the trimmed draft as
 * the chat's prompt and closes editing. Any other value loads the current prompt into the draft
 * and opens editing.
 */
package helium314.keyboard.latin.ai

import androidx.compose.runtime.MutableState

class SystemPromptAction(
    @JvmField val classId: Int,
    @JvmField val systemDraft: MutableState<String>,
    @JvmField val editingSystem: MutableState<Boolean>,
    @JvmField val model: ChatViewModel
) : Function0<Unit> {

    override fun invoke() {
        when (classId) {
            0 -> {
                model.currentChatSystemPrompt = systemDraft.value.trim()
                val msgs = model.messages
                // only chats that already have a finished message get persisted
                if (model.currentChatId != null && msgs.any { !it.isPending }) {
                    val lastUser = msgs.lastOrNull { it.role == "user" }
                    val str = lastUser?.content ?: ""
                    val modelValue = model.selectedModel?.modelValue ?: ""
                    // The save passes the last user message and the selected model's value, each
                    // empty when absent.
                    model.persistCurrentChat(str, modelValue)
                }
                editingSystem.value = false
            }
            else -> {
                systemDraft.value = model.currentChatSystemPrompt
                editingSystem.value = true
            }
        }
    }
}
