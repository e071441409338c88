/*
 * Regenerates the last reply. kind 0 uses the currently selected model. Any other kind first
 * switches to the first model in allModels whose value has one of five provider prefixes, and does
 * nothing while a send is in progress.
 */
package helium314.keyboard.latin.ai

class ConversationRegenerateAction(
    private val vm: ChatViewModel,
    private val kind: Int,
) : () -> Unit {
    override fun invoke() {
        if (kind == 0) {
            vm.regenerateLast()
            return
        }
        // Retry with the first cloud-hosted model
        if (vm.isSending) return
        // The scan follows list order and stops at the first match, so the earliest matching model
        // wins.
        val iterator = vm.allModels.listIterator()
        var cloudModel: ModelItem? = null
        while (iterator.hasNext()) {
            val next = iterator.next()
            val modelValue = next.modelValue
            if (modelValue.startsWith("groq:") || modelValue.startsWith("openrouter:") ||
                modelValue.startsWith("gemini:") || modelValue.startsWith("anthropic:") ||
                modelValue.startsWith("openai-cloud:")
            ) {
                cloudModel = next
                break
            }
        }
        // If no model has a matching prefix, neither the selection nor the conversation changes.
        if (cloudModel != null) {
            vm.selectModel(cloudModel)
            vm.regenerateLast()
        }
    }
}
