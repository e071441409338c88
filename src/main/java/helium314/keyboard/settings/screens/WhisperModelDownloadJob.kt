/*
 * Coroutine body that asks the Whisper server to download one model, then reports the outcome on
 * the main thread. Arguments sit in one list behind typed getters. Unlike the delete job, the
 * download path is picked by checking whether the first argument is SharedPreferences, so label
 * only appears in the error message. Failure is reduced to its message text and passed on. Success
 * passes null.
 */
package helium314.keyboard.settings.screens

import android.content.SharedPreferences
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlin.coroutines.Continuation

/**
 * Downloads a Whisper model on the Whisper
 * server (POST /v1/models/{id}), then reports through onWhisperModelDownloaded on the main thread.
 */
@Suppress("UNCHECKED_CAST")
class WhisperModelDownloadJob private constructor(private val args: List<Any?>, private val label: Int) :
    Function2<CoroutineScope, Continuation<Unit>, Any?> {
    /**
     * WhisperModelAction passes label 2. The value is kept for the error message and does not
     * select the path.
     */
    constructor(
        prefs: SharedPreferences, modelName: String, modelList: SnapshotStateList<String>,
        downloading: MutableState<Boolean?>, statusText: MutableState<String?>, statusIsError: MutableState<Boolean>,
        errorText: MutableState<String?>, scope: CoroutineScope, selected: MutableState<String?>,
        completion: Continuation<*>?, label: Int,
    ) : this(listOf(prefs, modelName, modelList, downloading, statusText, statusIsError, errorText, scope, selected), label)

    /** The AI dialogs' form (AiDialogSendAction, label 3); no job in the app launches it. */
    constructor(
        s: String, s1: String, state: MutableState<*>, list: SnapshotStateList<*>, state1: MutableState<*>, state2: MutableState<*>,
        state3: androidx.compose.runtime.MutableFloatState, state4: androidx.compose.runtime.MutableIntState, state5: MutableState<*>,
        completion: Continuation<*>?, label: Int,
    ) : this(listOf(s, s1, state, list, state1, state2, state3, state4, state5), label)

    /**
     * Indices follow the first constructor's list. Index 6 (errorText) is never read.
     */
    private val prefs get() = args[0] as SharedPreferences
    private val modelName get() = args[1] as String
    private val modelList get() = args[2] as SnapshotStateList<String>
    private val downloading get() = args[3] as MutableState<Boolean?>
    private val statusText get() = args[4] as MutableState<String?>
    private val statusIsError get() = args[5] as MutableState<Boolean>
    private val scope get() = args[7] as CoroutineScope
    private val selected get() = args[8] as MutableState<String?>

    override fun invoke(coroutineScope: CoroutineScope, continuation: Continuation<Unit>): Any? {
        // The second constructor puts a String first, so its jobs throw here before any getter
        // casts.
        if (args[0] !is SharedPreferences) throw UnsupportedOperationException("AI dialog download (label $label)")
        // null on success. On failure it is the exception's message, or "Unknown error" when that
        // message is null.
        val error = runCatching { whisperServerRequest(prefs, "POST", modelName) }.exceptionOrNull()?.let { it.message ?: "Unknown error" }
        // The callback is posted with launch instead of switching context, so this job returns at
        // once and the UI update runs later on the main thread.
        scope.launch(Dispatchers.Main) {
            onWhisperModelDownloaded(modelName, error, selected as MutableState<String>, modelList, statusText, statusIsError, statusIsError,
                downloading as MutableState<Boolean>, prefs, scope)
        }
        return Unit
    }
}
