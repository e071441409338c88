/*
 * Coroutine body that removes one Whisper model from the server, then reports the result on the
 * main thread. The arguments are kept in one list and read through typed getters, and label picks
 * the behaviour: only label 0 runs the delete. The server call runs on whatever dispatcher
 * launches the job (WhisperModelAction uses Dispatchers.IO). The callback is launched in the
 * stored scope on Dispatchers.Main.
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
 * Deletes a Whisper model on the Whisper
 * server (DELETE /v1/models/{id}), then reports through onWhisperModelDeleted on the main thread.
 */
@Suppress("UNCHECKED_CAST")
class WhisperModelDeleteJob private constructor(private val args: List<Any?>, private val label: Int) :
    Function2<CoroutineScope, Continuation<Unit>, Any?> {
    /**
     * The completion argument is not stored. This constructor always sets label 0, the only label
     * invoke accepts.
     */
    constructor(
        prefs: SharedPreferences, modelName: String, modelList: SnapshotStateList<String>,
        statusText: MutableState<String?>, statusIsError: MutableState<Boolean>, errorText: MutableState<String?>,
        scope: CoroutineScope, selected: MutableState<String?>, completion: Continuation<*>?,
    ) : this(listOf(prefs, modelName, modelList, statusText, statusIsError, errorText, scope, selected), 0)

    /** AiDialogAction case 1's refresh (label 1); no job in the app launches it. */
    constructor(
        prefs: SharedPreferences, context: android.content.Context, entries: SnapshotStateList<*>, pendingScrollTo: androidx.compose.runtime.MutableIntState,
        snackMsg: MutableState<*>, showSnackbar: MutableState<*>, pendingRefresh: MutableState<Boolean>, completion: Continuation<*>?, label: Int,
    ) : this(listOf(prefs, context, entries, pendingScrollTo, snackMsg, showSnackbar, pendingRefresh), label)

    /**
     * Each getter casts on every access, in this constructor's list order. Index 5 (errorText) has
     * no getter.
     */
    private val prefs get() = args[0] as SharedPreferences
    private val modelName get() = args[1] as String
    private val modelList get() = args[2] as SnapshotStateList<String>
    private val statusText get() = args[3] as MutableState<String?>
    private val statusIsError get() = args[4] as MutableState<Boolean>
    private val scope get() = args[6] as CoroutineScope
    private val selected get() = args[7] as MutableState<String?>

    override fun invoke(coroutineScope: CoroutineScope, continuation: Continuation<Unit>): Any? {
        // Other labels come from the second constructor, whose list has a different layout, so the
        // job stops before any getter casts.
        if (label != 0) throw UnsupportedOperationException("AI dialog refresh (label $label)")
        // Any exception from the request, including a missing URL, becomes ok = false instead of
        // escaping the coroutine.
        val ok = runCatching { whisperServerRequest(prefs, "DELETE", modelName) }.isSuccess
        scope.launch(Dispatchers.Main) {
            onWhisperModelDeleted(modelName, ok, selected as MutableState<String>, modelList, statusText, statusIsError, statusIsError, prefs, scope)
        }
        return Unit
    }
}
