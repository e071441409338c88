/*
 * Keeps the full argument set of AiSlotContent, including the slot, model and prompt indexes and
 * the dialog title and hint, so the composer can replay it when the scope recomposes. The three
 * Int indexes are copies fixed at construction. The IntArray and String array holders are shared
 * by reference and may change between passes.
 */
package helium314.keyboard.latin.ai

import android.content.SharedPreferences
import helium314.keyboard.compat.androidx.compose.runtime.AnchoredGroupPath
import helium314.keyboard.compat.androidx.compose.runtime.ComposerImpl
import helium314.keyboard.latin.LatinIME

// Re-runs AiSlotContent with the captured arguments when its scope recomposes.
class AiSlotContentRecompose(
    private val ime: LatinIME,
    private val preferences: SharedPreferences,
    private val slotIndex: Int,
    private val models: ArrayList<ModelItem>,
    private val modelIndex: Int,
    private val promptIndex: Int,
    private val editText: ImeEditText,
    private val modelsLoaded: BooleanArray,
    private val requestRunning: BooleanArray,
    private val indexHolder: IntArray,
    private val textHolder: Array<String>,
    private val enabled: Boolean,
    private val title: String,
    private val hint: String,
    private val onConfirm: Function0<Unit>,
    private val onDismiss: Function0<Unit>,
    changedFlags: Int
) : Function2<ComposerImpl, Int, Unit> {
    /**
     * Forwards the arguments in the order AiSlotContent declares them, with the composer second to
     * last. The incoming changed value is not consulted; the last argument is always
     * updateChangedFlags(1).
     */
    override fun invoke(composer: ComposerImpl, changed: Int) {
        SecureApiKeys.AiSlotContent(
            ime,
            preferences,
            slotIndex,
            models,
            modelIndex,
            promptIndex,
            editText,
            modelsLoaded,
            requestRunning,
            indexHolder,
            textHolder,
            enabled,
            title,
            hint,
            onConfirm,
            onDismiss,
            composer,
            AnchoredGroupPath.updateChangedFlags(1)
        )
    }
}
