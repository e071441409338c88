/*
 * Wraps a Whisper model download or delete as a no-argument click action. The two public
 * constructors take the same arguments in different orders and fix variant, which invoke uses to
 * choose the job: one order downloads, the other deletes. invoke updates the shared UI state first
 * and then launches the matching job on the IO dispatcher, handing it the same state holders,
 * preferences and model list.
 */
package helium314.keyboard.settings.screens

import android.content.SharedPreferences

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import helium314.keyboard.compat.kotlinx.coroutines.JobKt

class WhisperModelAction private constructor(
    val variant: Int,
    val modelName: String,
    val scope: CoroutineScope,
    val downloading: MutableState<Boolean?>,
    val statusText: MutableState<String?>,
    val statusIsError: MutableState<Boolean>,
    val preferences: SharedPreferences,
    val modelList: SnapshotStateList<String>,
    val errorText: MutableState<String?>,
    val selected: MutableState<String?>
) : Function0<Any?> {

    /**
     * This order, with preferences right after downloading, sets variant 1, the delete path; using
     * the other order silently selects download instead.
     */
    constructor(
        modelName: String,
        scope: CoroutineScope,
        downloading: MutableState<Boolean?>,
        preferences: SharedPreferences,
        modelList: SnapshotStateList<String>,
        statusText: MutableState<String?>,
        statusIsError: MutableState<Boolean>,
        errorText: MutableState<String?>,
        selected: MutableState<String?>
    ) : this(1, modelName, scope, downloading, statusText, statusIsError, preferences, modelList, errorText, selected)

    /**
     * This order, with statusText right after downloading, sets variant 0, the download path.
     */
    constructor(
        modelName: String,
        scope: CoroutineScope,
        downloading: MutableState<Boolean?>,
        statusText: MutableState<String?>,
        statusIsError: MutableState<Boolean>,
        preferences: SharedPreferences,
        modelList: SnapshotStateList<String>,
        errorText: MutableState<String?>,
        selected: MutableState<String?>
    ) : this(0, modelName, scope, downloading, statusText, statusIsError, preferences, modelList, errorText, selected)

    override fun invoke(): Any? {
        when (variant) {
            0 -> {
                // Start downloading the model in the background
                downloading.value = true
                // The fixed repository prefix is dropped only when modelName starts with it; a
                // name without it, e.g. "x/tiny", is shown whole as "Downloading x/tiny...".
                statusText.value = "Downloading ${modelName.removePrefix("Systran/faster-whisper-")}..."
                statusIsError.value = false
                // State is set before the launch so the UI shows progress at once; Dispatchers.IO
                // runs the job off the calling thread, and invoke returns without waiting.
                JobKt.`launch$default`(
                    scope, Dispatchers.IO,
                    WhisperModelDownloadJob(
                        preferences, modelName, modelList, downloading, statusText, statusIsError, errorText, scope,
                        selected, null, 2
                    ), 2
                )
            }
            else -> {
                // Any variant other than 0 deletes; downloading becomes null, a third value
                // distinct from true and false, before the delete job starts.
                downloading.value = null
                JobKt.`launch$default`(
                    scope, Dispatchers.IO,
                    WhisperModelDeleteJob(
                        preferences, modelName, modelList, statusText, statusIsError, errorText, scope, selected, null
                    ), 2
                )
            }
        }
        return Unit
    }
}
