package helium314.keyboard.latin.common

import androidx.compose.runtime.MutableState
import helium314.keyboard.latin.LatinIME
import helium314.keyboard.latin.ai.AiCancelRegistry

/** The reply of an AI instruction: clears the handle and busy flag; unless cancelled, commits the reply to the editor and calls onDone. */
class InstructionReplyTask(
    private val handle: AiCancelRegistry.CancelHandle, private val ime: LatinIME, private val onDone: () -> Unit,
    private val reply: String, private val isExecuting: MutableState<Boolean>, private val id: Int,
) : Runnable {
    override fun run() {
        val cancelled = AiCancelRegistry.isCancelled(handle)
        AiCancelRegistry.clear(handle)
        isExecuting.value = false
        if (cancelled) return
        ime.currentInputConnection?.commitText(reply, 1)
        onDone()
    }
}
