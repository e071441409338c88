package helium314.keyboard.compat.androidx.compose.runtime

import helium314.keyboard.latin.ai.ChatViewModel
import helium314.keyboard.latin.ai.ModelItem

/** An app lambda R8 merged into the runtime's Recomposer bucket: kind 25 picks a model from the chat's model menu. */
class `Recomposer$$ExternalSyntheticLambda5`(private val model: ChatViewModel, private val kind: Int, private val item: ModelItem) : () -> Unit {
    override fun invoke() {
        model.selectModel(item)
        model.modelMenuExpanded = false
    }
}
