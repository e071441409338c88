/*
 * Captures the arguments of AiInstructionContent so the composer can call that content again when
 * its scope has to be redrawn. Both callbacks and the enabled flag are frozen at construction. The
 * holder arrays are shared by reference, so the current index, text and loading or running status
 * are read fresh on every call.
 */
package helium314.keyboard.latin.ai

import android.content.SharedPreferences
import helium314.keyboard.compat.androidx.compose.runtime.AnchoredGroupPath
import helium314.keyboard.compat.androidx.compose.runtime.ComposerImpl
import helium314.keyboard.latin.LatinIME

// Re-runs AiInstructionContent with the captured arguments when its scope recomposes.
class AiInstructionContentRecompose(
    private val ime: LatinIME,
    private val preferences: SharedPreferences,
    private val models: ArrayList<ModelItem>,
    private val modelIndex: Int,
    private val editText: ImeEditText,
    private val modelsLoaded: BooleanArray,
    private val requestRunning: BooleanArray,
    private val indexHolder: IntArray,
    private val textHolder: Array<String>,
    private val enabled: Boolean,
    private val onConfirm: Function0<Unit>,
    private val onDismiss: Function0<Unit>,
    changedFlags: Int
) : Function2<ComposerImpl, Int, Unit> {
    /**
     * The changed argument is ignored here; updateChangedFlags(1) builds the flags for the call
     * instead, so every restart passes the same flag value.
     */
    override fun invoke(composer: ComposerImpl, changed: Int) {
        SecureApiKeys.AiInstructionContent(
            ime,
            preferences,
            models,
            modelIndex,
            editText,
            modelsLoaded,
            requestRunning,
            indexHolder,
            textHolder,
            enabled,
            onConfirm,
            onDismiss,
            composer,
            AnchoredGroupPath.updateChangedFlags(1)
        )
    }
}
