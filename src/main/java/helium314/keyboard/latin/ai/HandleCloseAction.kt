/*
 * Wraps a call to conversationScreenHandleClose as a no-argument action, passing along the
 * snapshot list, view model, scope callback and boolean state it was built with.
 */
package helium314.keyboard.latin.ai

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import helium314.keyboard.compat.kotlin.jvm.functions.Function0

class HandleCloseAction(val snack: SnapshotStateList<Any?>, val nm: ChatViewModel, val scope: Function0<Unit>, val state: MutableState<Boolean>, val classId: Int) : Function0<Unit> {
    override fun invoke() {
        // Both branches make the same call, so classId never changes what happens.
        when (classId) {
            0 -> {
                conversationScreenHandleClose(snack, nm, scope, state)
            }
            else -> {
                conversationScreenHandleClose(snack, nm, scope, state)
            }
        }
    }

}
