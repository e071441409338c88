/*
 * Packs the state of one of three dialog buttons into a single no-argument callback. Each
 * constructor fixes actionId and stores its arguments in the generic captured slots, and invoke
 * casts the slots back in that same layout before acting. Action 0 saves the chosen chat model and
 * its prompt to preferences and then closes the dialog. Action 1 launches a WhisperModelDeleteJob
 * on the IO dispatcher, and action 2 hands a voice message to VoiceRecordingService. The slots are
 * typed Any?, so a slot holding the wrong type only fails, with a ClassCastException, when the
 * button is pressed.
 */
package helium314.keyboard.latin.ai

import android.app.AlertDialog
import android.content.Context
import android.content.SharedPreferences
import android.widget.EditText
import helium314.keyboard.settings.screens.WhisperModelDeleteJob
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/** Button actions of the AI dialogs, selected by [actionId]. */
@Suppress("UNCHECKED_CAST")
class AiDialogAction : () -> Unit {
    /**
     * Chooses the branch in invoke and is set only by the constructors, which assign 0, 2 and 1 in
     * the order they are declared.
     */
    val actionId: Int
    val prefs: SharedPreferences
    /**
     * The seven slots mean different things for each action; the constructor that set actionId
     * decides which value sits in which slot, and invoke must read them back in exactly that
     * layout.
     */
    val captured1: Any?
    val captured2: Any?
    val captured3: Any?
    val captured4: Any?
    val captured5: Any?
    val captured6: Any?
    val captured7: Any?

    constructor(
        prefs: SharedPreferences, preselectOut: Array<String>, chatModels: ArrayList<ModelItem>,
        modelPrefKey: String, labelPrefKey: String, promptPrefKey: String, promptInput: EditText, dialogRef: Array<AlertDialog?>
    ) {
        actionId = 0
        this.prefs = prefs
        captured1 = preselectOut
        captured2 = chatModels
        captured3 = modelPrefKey
        captured4 = labelPrefKey
        captured5 = promptPrefKey
        captured6 = promptInput
        captured7 = dialogRef
    }

    /**
     * Slot order here does not follow parameter order: text goes to captured3 and history to
     * captured1, which matches the order in which invoke reads them.
     */
    constructor(
        text: String, history: List<*>, processing: MutableState<*>, done: MutableState<*>,
        status: MutableState<*>, result: MutableState<*>, service: VoiceRecordingService, prefs: SharedPreferences
    ) {
        actionId = 2
        captured3 = text
        captured1 = history
        captured2 = processing
        captured4 = done
        captured5 = status
        captured6 = result
        captured7 = service
        this.prefs = prefs
    }

    constructor(
        scope: CoroutineScope, pendingRefresh: MutableState<Boolean>, prefs: SharedPreferences, context: Context,
        entries: SnapshotStateList<*>, pendingScrollTo: MutableIntState, snackMsg: MutableState<*>, showSnackbar: MutableState<*>
    ) {
        actionId = 1
        captured1 = scope
        captured2 = pendingRefresh
        this.prefs = prefs
        captured3 = context
        captured4 = entries
        captured5 = pendingScrollTo
        captured6 = snackMsg
        captured7 = showSnackbar
    }

    override fun invoke() {
        when (actionId) {
            0 -> {
                val preselectOut = captured1 as Array<String>
                val chatModels = captured2 as ArrayList<ModelItem>
                val modelPrefKey = captured3 as String
                val labelPrefKey = captured4 as String
                val promptPrefKey = captured5 as String
                val promptInput = captured6 as EditText
                val dialogRef = captured7 as Array<AlertDialog?>
                val editor = prefs.edit()
                // Only the first element is read; it holds the selection as a modelValue, which is
                // compared against each item's modelValue.
                val selected = preselectOut[0]
                val modelItem = chatModels.firstOrNull { it.modelValue == selected }
                if (modelItem != null) {
                    editor.putString(modelPrefKey, modelItem.modelValue)
                    editor.putString(labelPrefKey, modelItem.displayName)
                    // A custom preset carries its own prompt, so the text in promptInput is
                    // ignored for it; selecting a preset stores its customPrompt even if the field
                    // shows something else.
                    if (modelItem.isCustomPreset) {
                        editor.putString(promptPrefKey, modelItem.customPrompt)
                    } else {
                        editor.putString(promptPrefKey, promptInput.text.toString())
                    }
                } else {
                    // When no model matches, including an empty selection, the model and label
                    // keys are blanked but the typed prompt is still saved.
                    editor.putString(modelPrefKey, "")
                    editor.putString(labelPrefKey, "")
                    editor.putString(promptPrefKey, promptInput.text.toString())
                }
                // commit writes synchronously, so the values are stored before the dialog is
                // dismissed.
                editor.commit()
                // The dialog is held in a one-element array; a null entry means nothing is
                // dismissed.
                dialogRef[0]?.dismiss()
            }
            1 -> {
                val scope = captured1 as CoroutineScope
                val pendingRefresh = captured2 as MutableState<Boolean>
                val context = captured3 as Context
                val entries = captured4 as SnapshotStateList<*>
                val pendingScrollTo = captured5 as MutableIntState
                val snackMsg = captured6 as MutableState<*>
                val showSnackbar = captured7 as MutableState<*>
                // The refresh flag is cleared before the job starts, and the same state object is
                // also handed to the job.
                pendingRefresh.value = false
                // The WhisperModelDeleteJob instance serves as the coroutine's suspend block, so
                // it runs on Dispatchers.IO inside scope and is cancelled together with that
                // scope.
                scope.launch(
                    Dispatchers.IO,
                    block = WhisperModelDeleteJob(
                        prefs, context, entries, pendingScrollTo, snackMsg, showSnackbar, pendingRefresh, null, 1
                    ) as suspend CoroutineScope.() -> Unit
                )
            }
            else -> {
                val text = captured3 as String
                // Runs on the calling thread; AiDialogBackgroundTask id 3 makes the same call from
                // a Runnable.
                VoiceRecordingService.showExecuteOverlaySendMessage(
                    captured1 as List<*>,
                    captured2 as MutableState<*>, captured4 as MutableState<*>,
                    captured5 as MutableState<*>, captured6 as MutableState<*>,
                    captured7 as VoiceRecordingService, prefs, text
                )
            }
        }
    }
}
