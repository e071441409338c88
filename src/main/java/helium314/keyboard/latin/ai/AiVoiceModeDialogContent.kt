/*
 * Builds the content of the voice mode dialog. When the composer lets the body run, it turns the
 * clipboard text into a String and keeps three actions in remembered slots: one for picking a
 * reply, one for selecting a mode and one for dismissing. It then hands these actions, together
 * with the mode data, to SecureApiKeys.AiVoiceModeContent.
 */
package helium314.keyboard.latin.ai

import android.app.AlertDialog
import android.content.SharedPreferences
import androidx.compose.runtime.Composer
import helium314.keyboard.compat.androidx.compose.runtime.ComposerImpl
import helium314.keyboard.compat.androidx.compose.runtime.shouldExecute
import helium314.keyboard.latin.LatinIME
import helium314.keyboard.settings.VoiceReplyPickAction
import java.util.ArrayList

/**
 * modeIndex, model, engine, hasClip, clipText, models and modelsLoaded only reach the content
 * call; no remembered action depends on them, so a change in them never rebuilds an action.
 */
class AiVoiceModeDialogContent : Function2<Any?, Any?, Unit> {
    val ime: LatinIME
    val prefs: SharedPreferences
    val modeNames: Array<String?>
    val customModes: ArrayList<*>
    val modeIndex: Int
    val model: String
    val engine: String
    val hasClip: Boolean
    val clipText: CharSequence
    val models: ArrayList<*>
    val modelsLoaded: BooleanArray
    /**
     * Slot 0 holds the dialog; the pick, select and dismiss actions all receive this same array.
     */
    val dialogs: Array<AlertDialog?>
    val builtInModeCount: Int

    constructor(ime: LatinIME, prefs: SharedPreferences, modeNames: Array<String?>, customModes: ArrayList<*>, modeIndex: Int, model: String, engine: String, hasClip: Boolean, clipText: CharSequence, models: ArrayList<*>, modelsLoaded: BooleanArray, dialogs: Array<AlertDialog?>, builtInModeCount: Int) {
        this.ime = ime
        this.prefs = prefs
        this.modeNames = modeNames
        this.customModes = customModes
        this.modeIndex = modeIndex
        this.model = model
        this.engine = engine
        this.hasClip = hasClip
        this.clipText = clipText
        this.models = models
        this.modelsLoaded = modelsLoaded
        this.dialogs = dialogs
        this.builtInModeCount = builtInModeCount
    }

    @Suppress("UNCHECKED_CAST")
    // (a parameter named `$composer` would make the Compose compiler take invoke for a composable)
    override fun invoke(composerArg: Any?, dirtyArg: Any?) {
        val composer = composerArg as ComposerImpl
        val dirty = dirtyArg as Int
        // Only dirty values whose two low bits equal 2 are passed as false to shouldExecute.
        if (composer.shouldExecute(dirty and 1, (dirty and 3) != 2)) {
            // The clipboard text is passed on as a String.
            val clip = clipText.toString().orEmpty()
            // Every changed call runs because or does not short-circuit, so prefs, dialogs and ime
            // are all recorded on each pass.
            val pickChanged = composer.changedInstance(prefs) or composer.changedInstance(dialogs) or
                composer.changedInstance(ime)
            // rememberedValue reads slots in call order, so the reads for onPick, onSelect and
            // onDismiss must happen in this order on every run, or a stored action would be cast
            // to the wrong function type.
            var onPick = composer.rememberedValue()
            if (pickChanged || onPick === Composer.Companion.Empty) {
                onPick = VoiceReplyPickAction(prefs, dialogs, ime, 21)
                composer.updateRememberedValue(onPick)
            }
            // builtInModeCount is an Int and is compared by value with changed(). The other
            // inputs are compared by instance.
            val selectChanged = composer.changedInstance(prefs) or composer.changed(builtInModeCount) or
                composer.changedInstance(modeNames) or composer.changedInstance(customModes) or
                composer.changedInstance(ime) or composer.changedInstance(dialogs)
            var onSelect = composer.rememberedValue()
            if (selectChanged || onSelect === Composer.Companion.Empty) {
                onSelect = VoiceModeSelectAction(prefs, builtInModeCount, modeNames, customModes, ime, dialogs)
                composer.updateRememberedValue(onSelect)
            }
            val dialogChanged = composer.changedInstance(dialogs)
            var onDismiss = composer.rememberedValue()
            if (dialogChanged || onDismiss === Composer.Companion.Empty) {
                // Closes whatever dialog slot 0 holds when called; nothing happens while it is
                // still null.
                onDismiss = DismissDialogAction(dialogs, 1)
                composer.updateRememberedValue(onDismiss)
            }
            SecureApiKeys.AiVoiceModeContent(ime, prefs, modeNames, customModes, modeIndex, model, engine, hasClip, clip, models, modelsLoaded,
                onPick as Function1<Any?, Unit>, onSelect as Function3<Any?, Any?, Any?, Unit>, onDismiss as () -> Unit, composer, 0)
        } else {
            // Skipping leaves the earlier output and the remembered actions untouched.
            composer.skipToGroupEnd()
        }
    }
}
