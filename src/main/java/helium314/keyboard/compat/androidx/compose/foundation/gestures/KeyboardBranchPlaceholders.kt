package helium314.keyboard.compat.androidx.compose.foundation.gestures

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import kotlinx.coroutines.CoroutineScope
import kotlin.coroutines.Continuation

/**
 * PLACEHOLDER for the merge: the settings branch writes this coroutine body (launched by
 * AiDialogAction case 1). The keyboard jobs never start it; delete this file when the settings
 * branch's class is merged.
 */
class `DragGestureNode$initializePointerInputNode$1$1`(
    val prefs: SharedPreferences, val context: Context, val entries: SnapshotStateList<*>, val pendingScrollTo: MutableIntState,
    val snackMsg: MutableState<*>, val showSnackbar: MutableState<*>, val pendingRefresh: MutableState<Boolean>,
    val continuation: Continuation<*>?, val id: Int,
) : (CoroutineScope, Continuation<Unit>) -> Any? {
    override fun invoke(scope: CoroutineScope, continuation: Continuation<Unit>): Any? =
        throw UnsupportedOperationException("settings branch: refresh")
}
