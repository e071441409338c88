package helium314.keyboard.latin.ai

import helium314.keyboard.latin.LatinIME

/**
 * Kind 25 picks a model from the chat's model menu;
 * (ime, handle) is onDelta of the clipboard stream, which appends to the panel unless cancelled.
 */
class ModelPickOrStreamDelta private constructor(private val first: Any, private val second: Any, private val kind: Int) :
    () -> Unit, (String) -> Unit {
    constructor(model: ChatViewModel, kind: Int, item: ModelItem) : this(model, item, kind)
    constructor(ime: LatinIME, handle: AiCancelRegistry.CancelHandle) : this(ime, handle, -1)

    override fun invoke() {
        val model = first as ChatViewModel
        model.selectModel(second as ModelItem)
        model.modelMenuExpanded = false
    }

    override fun invoke(delta: String) {
        val handle = second as AiCancelRegistry.CancelHandle
        (first as LatinIME).mHandler.post { if (!AiCancelRegistry.isCancelled(handle)) AiStreamBridge.append(delta) }
    }
}
