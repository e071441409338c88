package helium314.keyboard.latin.ai

import android.app.AlertDialog
import android.content.SharedPreferences
import androidx.compose.runtime.Composer
import helium314.keyboard.compat.androidx.compose.runtime.ComposerImpl
import helium314.keyboard.compat.androidx.compose.runtime.shouldExecute
import helium314.keyboard.latin.LatinIME
import helium314.keyboard.settings.FilePickerLambda1
import java.util.ArrayList

/**
 * Content lambda for voice mode. It remembers three callbacks that all share the same dialog
 * holder array.
 */
class AiVoiceModeDialogContent : Function2<Any?, Any?, Unit> {
    val `$this_AiVoiceModeContent`: LatinIME
    val `$prefs`: SharedPreferences
    val `$providerTypeList`: Array<String?>
    val `$providerIds`: ArrayList<*>
    val `$providerValues`: Int
    val `$curKeyboard`: String
    val `$voiceSetActive`: String
    val `$voiceEnabled`: Boolean
    val `$voiceRemove`: CharSequence
    val `$voiceOverride`: ArrayList<*>
    val `$visionOverride`: BooleanArray
    val `$providerNameList`: Array<AlertDialog?>
    val `$availableKeyboards`: Int

    constructor(`$this_AiVoiceModeContent`: LatinIME, `$prefs`: SharedPreferences, `$providerTypeList`: Array<String?>, `$providerIds`: ArrayList<*>, `$providerValues`: Int, `$curKeyboard`: String, `$voiceSetActive`: String, `$voiceEnabled`: Boolean, `$voiceRemove`: CharSequence, `$voiceOverride`: ArrayList<*>, `$visionOverride`: BooleanArray, `$providerNameList`: Array<AlertDialog?>, `$availableKeyboards`: Int) {
        this.`$this_AiVoiceModeContent` = `$this_AiVoiceModeContent`
        this.`$prefs` = `$prefs`
        this.`$providerTypeList` = `$providerTypeList`
        this.`$providerIds` = `$providerIds`
        this.`$providerValues` = `$providerValues`
        this.`$curKeyboard` = `$curKeyboard`
        this.`$voiceSetActive` = `$voiceSetActive`
        this.`$voiceEnabled` = `$voiceEnabled`
        this.`$voiceRemove` = `$voiceRemove`
        this.`$voiceOverride` = `$voiceOverride`
        this.`$visionOverride` = `$visionOverride`
        this.`$providerNameList` = `$providerNameList`
        this.`$availableKeyboards` = `$availableKeyboards`
    }

    @Suppress("UNCHECKED_CAST")
    // (a parameter named `$composer` would make the Compose compiler take invoke for a composable)
    override fun invoke(composerArg: Any?, `$dirty`: Any?) {
        val composer = composerArg as ComposerImpl
        val dirty = `$dirty` as Int
        if (composer.shouldExecute(dirty and 1, (dirty and 3) != 2)) {
            // The transcript is passed on as a String.
            val transcript = `$voiceRemove`.toString().orEmpty()
            // `or`, not `||`, so every changed() call runs on every composition and the slot table
            // stays aligned.
            val pickChanged = composer.changedInstance(`$prefs`) or composer.changedInstance(`$providerNameList`) or
                composer.changedInstance(`$this_AiVoiceModeContent`)
            // Three remembered slots are read in a fixed order: onPick, onSelect, onDismiss. They
            // must keep that order.
            var onPick = composer.rememberedValue()
            if (pickChanged || onPick === Composer.Companion.Empty) {
                onPick = FilePickerLambda1(`$prefs`, `$providerNameList`, `$this_AiVoiceModeContent`, 21)
                composer.updateRememberedValue(onPick)
            }
            // availableKeyboards is an Int and is compared by value with changed(). The other
            // inputs are compared by instance.
            val selectChanged = composer.changedInstance(`$prefs`) or composer.changed(`$availableKeyboards`) or
                composer.changedInstance(`$providerTypeList`) or composer.changedInstance(`$providerIds`) or
                composer.changedInstance(`$this_AiVoiceModeContent`) or composer.changedInstance(`$providerNameList`)
            var onSelect = composer.rememberedValue()
            if (selectChanged || onSelect === Composer.Companion.Empty) {
                onSelect = VoiceModeSelectAction(`$prefs`, `$availableKeyboards`, `$providerTypeList`, `$providerIds`, `$this_AiVoiceModeContent`, `$providerNameList`)
                composer.updateRememberedValue(onSelect)
            }
            val dialogChanged = composer.changedInstance(`$providerNameList`)
            var onDismiss = composer.rememberedValue()
            if (dialogChanged || onDismiss === Composer.Companion.Empty) {
                // Closes the dialog that onPick and onSelect share through the same array.
                onDismiss = DismissDialogAction(`$providerNameList`, 1)
                composer.updateRememberedValue(onDismiss)
            }
            SecureApiKeys.AiVoiceModeContent(`$this_AiVoiceModeContent`, `$prefs`, `$providerTypeList`, `$providerIds`, `$providerValues`, `$curKeyboard`, `$voiceSetActive`, `$voiceEnabled`, transcript, `$voiceOverride`, `$visionOverride`,
                onPick as Function1<Any?, Unit>, onSelect as Function3<Any?, Any?, Any?, Unit>, onDismiss as () -> Unit, composer, 0)
        } else {
            composer.skipToGroupEnd()
        }
    }
}
