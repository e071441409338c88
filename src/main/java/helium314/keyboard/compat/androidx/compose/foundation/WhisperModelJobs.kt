package helium314.keyboard.compat.androidx.compose.foundation

import android.content.SharedPreferences
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import helium314.keyboard.settings.screens.onWhisperModelDownloaded
import helium314.keyboard.settings.screens.whisperServerRequest
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlin.coroutines.Continuation

/**
 * App coroutine that R8 placed in a foundation-named class: downloads a Whisper model on the Whisper
 * server (POST /v1/models/{id}), then reports through onWhisperModelDownloaded on the main thread.
 */
@Suppress("ClassName", "UNCHECKED_CAST")
class `MutatorMutex$mutateWith$2`(
    private val prefs: SharedPreferences, private val modelName: String, private val modelList: SnapshotStateList<String>,
    private val downloading: MutableState<Boolean?>, private val statusText: MutableState<String?>, private val statusIsError: MutableState<Boolean>,
    private val errorText: MutableState<String?>, private val scope: CoroutineScope, private val selected: MutableState<String?>,
    private val completion: Continuation<*>?, private val label: Int,
) : Function2<CoroutineScope, Continuation<Unit>, Any?> {
    override fun invoke(coroutineScope: CoroutineScope, continuation: Continuation<Unit>): Any? {
        val error = runCatching { whisperServerRequest(prefs, "POST", modelName) }.exceptionOrNull()?.let { it.message ?: "Unknown error" }
        scope.launch(Dispatchers.Main) {
            onWhisperModelDownloaded(modelName, error, selected as MutableState<String>, modelList, statusText, statusIsError, statusIsError,
                downloading as MutableState<Boolean>, prefs, scope)
        }
        return Unit
    }
}
