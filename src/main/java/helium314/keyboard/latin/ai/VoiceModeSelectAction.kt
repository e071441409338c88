/*
 * Packs arguments for two unrelated three-argument callbacks into one function object, and the
 * constructor chooses the behavior through classId. Branch 0 takes a model id, an engine id and a
 * mode index, saves them to preferences under three keys, shows a toast naming the chosen mode and
 * dismisses the dialog held at index 0. Branch 1 treats its second argument as a composer,
 * resolves a title label and renders WithSmallTitle around a VoiceModeSlider built from the stored
 * range, state, function, sizes and offset. Each field holds a different type per branch, so the
 * casts in invoke must match classId.
 */
package helium314.keyboard.latin.ai

import android.app.AlertDialog
import android.content.Context
import android.content.SharedPreferences
import android.widget.Toast
import helium314.keyboard.compat.androidx.compose.runtime.ComposerImpl
import helium314.keyboard.compat.androidx.compose.runtime.ParcelableSnapshotMutableFloatState
import helium314.keyboard.compat.androidx.compose.runtime.end
import helium314.keyboard.compat.androidx.compose.runtime.internal.rememberComposableLambda
import helium314.keyboard.compat.androidx.compose.ui.res.stringResource
import helium314.keyboard.R
import helium314.keyboard.latin.LatinIME
import helium314.keyboard.settings.WithSmallTitle
import java.util.ArrayList
import kotlin.ranges.ClosedFloatingPointRange

/** Runs one of two callbacks, selected by [classId]. */
class VoiceModeSelectAction : (Any?, Any?, Any?) -> Unit {
    private val preferencesOrText: Any?
    private val namesOrRange: Any?    // names (Array<String>) or range (ClosedFloatingPointRange<Float>)
    private val listOrState: Any?     // list (ArrayList) or state (ParcelableSnapshotMutableFloatState)
    private val offset: Int
    private val imeOrFunction: Any?      // latinIME (LatinIME) or function (Function1)
    private val dialogsOrSizes: Any?    // dialog (AlertDialog[]) or sizes (Array<Float>)
    private val classId: Int
    /**
     * The offset splits the mode indices: an index below it names an entry of names, and an index
     * at or above it names an entry of list.
     */
    constructor(preferences: SharedPreferences, offset: Int, names: Array<String?>, list: ArrayList<*>, ime: LatinIME, dialogs: Array<AlertDialog?>) {
        this.classId = 0
        this.preferencesOrText = preferences
        this.offset = offset
        this.namesOrRange = names
        this.listOrState = list
        this.imeOrFunction = ime
        this.dialogsOrSizes = dialogs
    }

    constructor(title: String, range: ClosedFloatingPointRange<Float>, state: ParcelableSnapshotMutableFloatState, function: Function1<*, *>, sizes: Array<Float>, offset: Int) {
        this.classId = 1
        this.preferencesOrText = title
        this.namesOrRange = range
        this.listOrState = state
        this.imeOrFunction = function
        this.dialogsOrSizes = sizes
        this.offset = offset
    }

    override fun invoke(first: Any?, second: Any?, third: Any?) {
        when (classId) {
            0 -> {
                val modelId = first as String
                val engineId = second as String
                val modeIdx = third as Int
                (preferencesOrText as SharedPreferences).edit().putString("ai_voice_model", modelId).apply()
                preferencesOrText.edit().putString("ai_voice_engine", engineId).apply()
                preferencesOrText.edit().putInt("ai_voice_mode", modeIdx).apply()
                // With offset 3, mode 1 shows names[1] and mode 5 shows list[2], while an index
                // past the end of list shows "?" instead of throwing.
                val label = if (modeIdx < offset) (namesOrRange as Array<String>)[modeIdx] else (listOrState as ArrayList<*>).getOrElse(modeIdx - offset) { "?" }
                // The IME serves both as the toast's context and as the source of the format
                // string, whose placeholder receives the label.
                Toast.makeText(imeOrFunction as Context, String.format(imeOrFunction.getString(R.string.ai_voice_saved), label), Toast.LENGTH_SHORT).show()
                (dialogsOrSizes as Array<AlertDialog?>)[0]?.dismiss()
            }

            else -> {
                val title = preferencesOrText as String
                val range = namesOrRange as ClosedFloatingPointRange<Float>
                val state = listOrState as ParcelableSnapshotMutableFloatState
                val function = imeOrFunction as Function1<*, *>
                val sizes = dialogsOrSizes as Array<Float>
                // Only second is used in this branch, and it must be a ComposerImpl. The first and
                // third arguments are ignored.
                val composer = second as ComposerImpl
                composer.startReplaceGroup(1758222599)
                // An empty title falls back to the default button string, looked up inside the
                // replace group opened just above and closed by end(false).
                val label = if (title.isEmpty()) stringResource(R.string.button_default, composer) else title
                composer.end(false)
                // The slider is wrapped in a remembered composable lambda and shown under the
                // resolved label, and it receives the same offset this object was built with.
                WithSmallTitle(label, rememberComposableLambda(-1926012273, VoiceModeSlider(range, state, function, sizes, offset, 6), composer), composer, 48)
            }
        }
    }
}
