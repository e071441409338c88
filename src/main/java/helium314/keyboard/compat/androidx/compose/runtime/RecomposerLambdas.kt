package helium314.keyboard.compat.androidx.compose.runtime

import helium314.keyboard.latin.LatinIME
import helium314.keyboard.latin.ai.AiCancelRegistry
import helium314.keyboard.latin.ai.AiStreamBridge

/** R8 filed this app lambda under a runtime name: onDelta of the clipboard stream, appends to the panel unless cancelled. */
class `Recomposer$$ExternalSyntheticLambda5`(private val ime: LatinIME, private val handle: AiCancelRegistry.CancelHandle) : (String) -> Unit {
    override fun invoke(delta: String) {
        ime.mHandler.post { if (!AiCancelRegistry.isCancelled(handle)) AiStreamBridge.append(delta) }
    }
}
