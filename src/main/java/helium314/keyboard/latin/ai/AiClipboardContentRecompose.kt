/*
 * Bundles everything AiClipboardContent needs into an object a Compose composer can call again as
 * a restart lambda, so the content can be redrawn with the same clip text, model list, edit field
 * and dismiss callback. The BooleanArray, IntArray and String array are held by reference, so
 * values written into them between passes are what the next call sees.
 */
package helium314.keyboard.latin.ai

import android.content.SharedPreferences
import helium314.keyboard.compat.androidx.compose.runtime.AnchoredGroupPath
import helium314.keyboard.compat.androidx.compose.runtime.ComposerImpl
import helium314.keyboard.latin.LatinIME

// Re-runs AiClipboardContent with the captured arguments when its scope recomposes.
class AiClipboardContentRecompose(
    private val ime: LatinIME,
    private val preferences: SharedPreferences,
    private val clipText: String,
    private val models: ArrayList<ModelItem>,
    private val modelIndex: Int,
    private val editText: ImeEditText,
    private val modelsLoaded: BooleanArray,
    private val requestRunning: BooleanArray,
    private val indexHolder: IntArray,
    private val textHolder: Array<String>,
    private val onDismiss: Function0<Unit>,
    changedFlags: Int
) : Function2<ComposerImpl, Int, Unit> {
    /**
     * Takes the composer for the new pass but never reads the incoming changed value; the flags
     * handed on always come from updateChangedFlags(1), whatever the caller passed.
     */
    override fun invoke(composer: ComposerImpl, changed: Int) {
        SecureApiKeys.AiClipboardContent(
            ime,
            preferences,
            clipText,
            models,
            modelIndex,
            editText,
            modelsLoaded,
            requestRunning,
            indexHolder,
            textHolder,
            onDismiss,
            composer,
            AnchoredGroupPath.updateChangedFlags(1)
        )
    }
}
