/*
 * Turns a click into background work. It first clears the error state on the calling thread, then
 * launches ModelWizardDownload as a coroutine on the IO dispatcher in the supplied scope.
 */
package helium314.keyboard.settings.screens

import android.content.SharedPreferences

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Implemented as Function0<Unit> so an instance can serve as a click handler. Each invoke starts a
 * new coroutine, so repeated calls each start their own run.
 */
class ModelWizardDownloadAction(
    private val variant: Int,
    private val preferences: SharedPreferences,
    private val errorState: MutableState<String?>,
    private val progressState: MutableState<Int?>,
    private val busyState: MutableState<Boolean>,
    private val pathState: MutableState<String?>,
    private val resultState: MutableState<Boolean?>,
    private val stateList: SnapshotStateList<String>,
    private val otherStateList: SnapshotStateList<String>,
    private val modelName: String,
    private val modelPath: String,
    private val scope: CoroutineScope
) : Function0<Unit> {
    override fun invoke() {
        // clear a previous error before starting the work on the IO dispatcher
        errorState.value = null
        // The Job returned by launch is not kept, so this handler neither waits for nor cancels
        // the work it starts.
        scope.launch(Dispatchers.IO,
            block = ModelWizardDownload(modelPath, modelName, progressState, busyState, scope, preferences, pathState, stateList, otherStateList, resultState, null, variant))
    }
}
