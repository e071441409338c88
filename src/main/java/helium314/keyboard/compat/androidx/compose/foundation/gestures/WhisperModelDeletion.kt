package helium314.keyboard.compat.androidx.compose.foundation.gestures

import android.content.SharedPreferences
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import helium314.keyboard.settings.screens.onWhisperModelDeleted
import helium314.keyboard.settings.screens.whisperServerRequest
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlin.coroutines.Continuation

/**
 * App coroutine that R8 placed in a foundation-named class: deletes a Whisper model on the Whisper
 * server (DELETE /v1/models/{id}), then reports through onWhisperModelDeleted on the main thread.
 */
@Suppress("ClassName", "UNCHECKED_CAST")
class `DragGestureNode$initializePointerInputNode$1$1`(
    private val prefs: SharedPreferences, private val modelName: String, private val modelList: SnapshotStateList<String>,
    private val statusText: MutableState<String?>, private val statusIsError: MutableState<Boolean>, private val errorText: MutableState<String?>,
    private val scope: CoroutineScope, private val selected: MutableState<String?>, private val completion: Continuation<*>?,
) : Function2<CoroutineScope, Continuation<Unit>, Any?> {
    override fun invoke(coroutineScope: CoroutineScope, continuation: Continuation<Unit>): Any? {
        val ok = runCatching { whisperServerRequest(prefs, "DELETE", modelName) }.isSuccess
        scope.launch(Dispatchers.Main) {
            onWhisperModelDeleted(modelName, ok, selected as MutableState<String>, modelList, statusText, statusIsError, statusIsError, prefs, scope)
        }
        return Unit
    }
}
