package helium314.keyboard.compat.androidx.compose.foundation

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import kotlinx.coroutines.CoroutineScope
import kotlin.coroutines.Continuation

/**
 * PLACEHOLDER for the merge: the settings branch writes this coroutine body (Whisper model
 * download, launched by AiDialogComponentsLambda25 class 1). The keyboard jobs never start it;
 * it is here only so that the bucket file compiles. Delete this file when the settings branch's
 * class is merged.
 */
class `MutatorMutex$mutateWith$2`(
    val s: String, val s1: String, val state: MutableState<*>, val list: SnapshotStateList<*>, val state1: MutableState<*>,
    val state2: MutableState<*>, val state3: MutableFloatState, val state4: MutableIntState, val state5: MutableState<*>,
    val continuation: Continuation<*>?, val id: Int,
) : (CoroutineScope, Continuation<Unit>) -> Any? {
    override fun invoke(scope: CoroutineScope, continuation: Continuation<Unit>): Any? =
        throw UnsupportedOperationException("settings branch: Whisper model download")
}
