/*
 * Builds the content of the AI slot editor dialog. When the composer lets the body run, it reads
 * the selected index and decides whether the model names a custom endpoint. It keeps a save action
 * and a dismiss action in remembered slots and hands everything to SecureApiKeys.AiSlotContent;
 * otherwise the earlier output is kept. The arrays and refs are the same instances the actions
 * receive, so values written into them later are seen when an action runs.
 */
package helium314.keyboard.latin.ai

import android.app.AlertDialog
import android.content.SharedPreferences
import androidx.compose.runtime.Composer
import helium314.keyboard.compat.androidx.compose.runtime.ComposerImpl
import helium314.keyboard.compat.androidx.compose.runtime.shouldExecute
import helium314.keyboard.latin.LatinIME
import java.util.ArrayList
import kotlin.jvm.internal.Ref.IntRef

/**
 * Content lambda for the slot editor.
 */
class AiSlotDialogContent : Function2<Any?, Any?, Unit> {
    val ime: LatinIME
    val prefs: SharedPreferences
    val slot: Int
    val models: ArrayList<*>
    val modelIndex: Int
    /**
     * Read through element on every invoke rather than copied at construction, so a new selection
     * shows up on the next recomposition.
     */
    val selectedIndexRef: IntRef
    val editText: ImeEditText
    val modelsLoaded: BooleanArray
    val requestRunning: BooleanArray
    val indexHolder: IntArray
    val valueHolder: Array<String?>
    val model: String
    val modelKey: String
    val promptKey: String
    val labelKey: String
    /**
     * DismissDialogAction reads slot 0 only when it runs, so the dialog may be stored here after
     * this content is built.
     */
    val dialogs: Array<AlertDialog?>

    constructor(ime: LatinIME, prefs: SharedPreferences, slot: Int, models: ArrayList<*>, modelIndex: Int, selectedIndexRef: IntRef, editText: ImeEditText, modelsLoaded: BooleanArray, requestRunning: BooleanArray, indexHolder: IntArray, valueHolder: Array<String?>, model: String, modelKey: String, promptKey: String, labelKey: String, dialogs: Array<AlertDialog?>) {
        this.ime = ime
        this.prefs = prefs
        this.slot = slot
        this.models = models
        this.modelIndex = modelIndex
        this.selectedIndexRef = selectedIndexRef
        this.editText = editText
        this.modelsLoaded = modelsLoaded
        this.requestRunning = requestRunning
        this.indexHolder = indexHolder
        this.valueHolder = valueHolder
        this.model = model
        this.modelKey = modelKey
        this.promptKey = promptKey
        this.labelKey = labelKey
        this.dialogs = dialogs
    }

    @Suppress("UNCHECKED_CAST")
    override fun invoke(composerArg: Any?, dirtyArg: Any?) {
        val composer = composerArg as ComposerImpl
        val dirty = dirtyArg as Int
        // Example: dirty 2 gives 0 and false, the only two-low-bit pattern passed as false; dirty
        // 3 gives 1 and true.
        if (composer.shouldExecute(dirty and 1, (dirty and 3) != 2)) {
            val selectedIndex = selectedIndexRef.element
            // The prefix match is case sensitive and also needs no selected model: "ollama:x" with
            // index -1 gives true, with index 0 false, and "OLLAMA:x" gives false.
            val isCustomEndpoint = (model.startsWith("ollama:", false) || model.startsWith("openai:", false)) && selectedIndexRef.element < 0
            // Because or does not short-circuit, every changed call runs, so each input's current
            // value is recorded even after one already differs.
            val saveChanged = composer.changedInstance(prefs) or composer.changedInstance(valueHolder) or
                composer.changedInstance(models) or composer.changed(modelKey) or
                composer.changed(labelKey) or composer.changed(promptKey) or
                composer.changedInstance(editText) or composer.changedInstance(dialogs)
            var onSave = composer.rememberedValue()
            // Empty comes back on the first composition, so the action is created then, and again
            // only when a tracked input changed.
            if (saveChanged || onSave === Composer.Companion.Empty) {
                onSave = AiSlotSaveAction(prefs, valueHolder, models, modelKey, labelKey, promptKey, editText, dialogs)
                composer.updateRememberedValue(onSave)
            }
            val dialogChanged = composer.changedInstance(dialogs)
            var onDismiss = composer.rememberedValue()
            if (dialogChanged || onDismiss === Composer.Companion.Empty) {
                onDismiss = DismissDialogAction(dialogs, 3)
                composer.updateRememberedValue(onDismiss)
            }
            SecureApiKeys.AiSlotContent(ime, prefs, slot, models, modelIndex, selectedIndex, editText, modelsLoaded, requestRunning, indexHolder, valueHolder, isCustomEndpoint, modelKey, promptKey, onSave as () -> Unit, onDismiss as () -> Unit, composer, 0)
        } else {
            composer.skipToGroupEnd()
        }
    }
}
