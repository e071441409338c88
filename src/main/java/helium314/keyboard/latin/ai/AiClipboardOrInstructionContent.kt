/*
 * Builds the composable body for one of two AI dialog contents: clipboard when classId is 0,
 * instruction when it is 1. It runs as a Compose lambda that takes a composer and change flags. If
 * Compose reports that nothing changed, each variant skips. Otherwise it keeps its callback
 * objects across recompositions and passes them to SecureApiKeys for rendering, along with the
 * shared holders. The holder arrays and the Ref index belong to the caller, so each run reads
 * their current values.
 */
package helium314.keyboard.latin.ai

import android.app.AlertDialog
import android.content.SharedPreferences

import androidx.compose.runtime.Composer

import helium314.keyboard.latin.LatinIME
import helium314.keyboard.settings.ClipboardInstructionSave

import kotlin.jvm.internal.Ref

class AiClipboardOrInstructionContent private constructor(
    // 0: clipboard content, 1: instruction content
    val classId: Int,
    val ime: LatinIME,
    val preferences: SharedPreferences,
    val model: String,
    val models: ArrayList<ModelItem>,
    val modelIndex: Ref.IntRef,
    val editText: ImeEditText,
    val flags: BooleanArray,
    val extraFlags: BooleanArray,
    val indexHolder: IntArray,
    val valueHolder: Array<String>,
    val dialogHolder: Array<AlertDialog?>
) : Function2<Any?, Any?, Any?> {

    /**
     * Clipboard variant (classId 0). Here model comes right after preferences, and that argument
     * order alone picks this constructor instead of the instruction one.
     */
    constructor(
        ime: LatinIME, preferences: SharedPreferences, model: String, models: ArrayList<ModelItem>,
        modelIndex: Ref.IntRef, editText: ImeEditText, flags: BooleanArray,
        extraFlags: BooleanArray, indexHolder: IntArray, valueHolder: Array<String>, dialogHolder: Array<AlertDialog?>
    ) : this(0, ime, preferences, model, models, modelIndex, editText, flags, extraFlags, indexHolder, valueHolder, dialogHolder)

    /**
     * Instruction variant (classId 1). It takes the same argument types as the clipboard
     * constructor, but model sits in tenth place, which tells the two apart.
     */
    constructor(
        ime: LatinIME, preferences: SharedPreferences, models: ArrayList<ModelItem>, modelIndex: Ref.IntRef,
        editText: ImeEditText, flags: BooleanArray, extraFlags: BooleanArray,
        indexHolder: IntArray, valueHolder: Array<String>, model: String, dialogHolder: Array<AlertDialog?>
    ) : this(1, ime, preferences, model, models, modelIndex, editText, flags, extraFlags, indexHolder, valueHolder, dialogHolder)

    override fun invoke(composerArg: Any?, changedArg: Any?): Any? {
        val composer = composerArg as Composer
        val changed = changedArg as Int
        when (classId) {
            0 -> {
                // The body is skipped only when the low two bits of changed equal 2 and the
                // composer allows it. For example, changed = 2 gives false here and may skip,
                // while changed = 0 always runs the body.
                if (composer.shouldExecute((changed and 3) != 2, changed and 1)) {
                    // The Ref's element is read once per run, so a later change to modelIndex only
                    // shows up on the next recomposition.
                    val index = modelIndex.element
                    val dialogs = dialogHolder
                    val dialogsChanged = composer.changedInstance(dialogs)
                    // The dismiss action is created once and reused, and it is rebuilt only when
                    // the dialog holder instance changes. That way, recompositions hand
                    // SecureApiKeys the same callback object.
                    var dismiss = composer.rememberedValue()
                    if (dialogsChanged || dismiss === Composer.Empty) {
                        dismiss = DismissDialogAction(dialogs, 2)
                        composer.updateRememberedValue(dismiss)
                    }
                    SecureApiKeys.AiClipboardContent(ime, preferences, model, models, index, editText, flags, extraFlags,
                        indexHolder, valueHolder, dismiss as Function0<*>, composer, 0)
                } else {
                    composer.skipToGroupEnd()
                }
            }
            else -> {
                if (composer.shouldExecute((changed and 3) != 2, changed and 1)) {
                    val index = modelIndex.element
                    // Example: a model starting with "ollama:" and modelIndex 0 gives true. The
                    // same model at index 2, or any model without the ollama: or openai: prefix,
                    // gives false.
                    val customProviderEmpty = (model.startsWith("ollama:") || model.startsWith("openai:")) && modelIndex.element <= 0
                    val anyChanged = composer.changedInstance(preferences) or
                            composer.changedInstance(valueHolder) or
                            composer.changedInstance(models) or
                            composer.changedInstance(editText) or
                            composer.changedInstance(dialogHolder)
                    // Remembered slots are read in call order, so save must be read before dismiss
                    // on every run. Swapping them would give each action the object stored for the
                    // other.
                    var save = composer.rememberedValue()
                    if (anyChanged || save === Composer.Empty) {
                        // The save action is rebuilt whenever any of the five captured objects
                        // changed, so it always refers to the current preferences, holders,
                        // models, field and dialogs.
                        save = ClipboardInstructionSave(preferences, valueHolder, models, editText, dialogHolder, 1)
                        composer.updateRememberedValue(save)
                    }
                    // dialogHolder is checked again here because the dismiss slot depends on it
                    // alone, separately from the save slot.
                    val dialogsChanged = composer.changedInstance(dialogHolder)
                    var dismiss = composer.rememberedValue()
                    if (dialogsChanged || dismiss === Composer.Empty) {
                        dismiss = DismissDialogAction(dialogHolder, 0)
                        composer.updateRememberedValue(dismiss)
                    }
                    SecureApiKeys.AiInstructionContent(ime, preferences, models, index, editText, flags, extraFlags,
                        indexHolder, valueHolder, customProviderEmpty, save as Function0<*>, dismiss as Function0<*>, composer, 0)
                } else {
                    composer.skipToGroupEnd()
                }
            }
        }
        return Unit
    }
}
