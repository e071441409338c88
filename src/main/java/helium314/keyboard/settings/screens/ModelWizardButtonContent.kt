/*
 * Renders a text button in the theme's error colour whose click launches the model wizard work
 * through ModelWizardDownloadAction. The caller's states and lists are handed on to that action,
 * so the caller sees the outcome only through those shared states. The content lambda fills the
 * button's row.
 */
package helium314.keyboard.settings.screens

import android.content.SharedPreferences

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList

import kotlinx.coroutines.CoroutineScope

/**
 * Holds only what is needed to build the click action and the button; none of these values is read
 * anywhere else.
 */
class ModelWizardButtonContent(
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
    private val scope: CoroutineScope,
    private val content: @Composable RowScope.() -> Unit
) {
    @Composable
    operator fun invoke() {
        // the click action is only re-created when one of these keys changes
        val modelWizardDownloadAction = remember(modelName, scope, modelPath, preferences) {
            // The state objects are passed as references, so the action writes to the same states
            // the caller observes.
            ModelWizardDownloadAction(variant, preferences, errorState, progressState, busyState, pathState, resultState, stateList, otherStateList, modelName, modelPath, scope)
        }
        // The action object can be used directly as onClick because it implements Function0<Unit>,
        // which matches the () -> Unit parameter.
        TextButton(
            onClick = modelWizardDownloadAction,
            colors = ButtonDefaults.textButtonColors(contentColor = MaterialTheme.colorScheme.error),
            content = content
        )
    }
}
