package helium314.keyboard.latin.ai

import androidx.compose.runtime.MutableState

class SystemPromptAction(
    @JvmField val `$r8$classId`: Int,
    @JvmField val `f$1`: MutableState<String>,
    @JvmField val `f$2`: MutableState<Boolean>,
    @JvmField val `f$0`: ChatViewModel
) : Function0<Unit> {

    override fun invoke() {
        when (`$r8$classId`) {
            0 -> {
                val promptToSave = `f$1`
                val editingSystem = `f$2`
                val model = `f$0`
                model.currentChatSystemPrompt = promptToSave.value.trim()
                val msgs = model.messages
                // only chats that already have a finished message get persisted
                if (model.currentChatId != null && msgs.any { !it.isPending }) {
                    val lastUser = msgs.lastOrNull { it.role == "user" }
                    val str = lastUser?.content ?: ""
                    val modelValue = model.selectedModel?.modelValue ?: ""
                    model.persistCurrentChat(str, modelValue)
                }
                editingSystem.value = false
            }
            else -> {
                val systemDraft = `f$1`
                val editingSystem = `f$2`
                val model = `f$0`
                systemDraft.value = model.currentChatSystemPrompt
                editingSystem.value = true
            }
        }
    }
}
