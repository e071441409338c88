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
 * Content lambda for the slot editor. The constructor stores its parameters under different field
 * names, for example `$providerIds` into `$providerTypeList`. Read the assignments, not the
 * parameter names.
 */
class AiSlotDialogContent : Function2<Any?, Any?, Unit> {
    val `$this_AiSlotContent`: LatinIME
    val `$prefs`: SharedPreferences
    val `$expandedProviderMenu`: Int
    val `$providerTypeList`: ArrayList<*>
    val `$providerValues$delegate`: Int
    val `$expandedMaxTokensMenu`: IntRef
    val `$editorRef`: ImeEditText
    val `$visionOverride`: BooleanArray
    val `$draftActive`: BooleanArray
    val `$maxTokensValues$delegate`: IntArray
    val `$providerIds`: Array<String?>
    val `$editingApiUrl`: String
    val `$editingProviderId`: String
    val `$editingStoredProvider`: String
    val `$editingModel`: String
    val `$providerName`: Array<AlertDialog?>

    constructor(`$this_AiSlotContent`: LatinIME, `$prefs`: SharedPreferences, `$expandedProviderMenu`: Int, `$providerIds`: ArrayList<*>, `$providerValues$delegate`: Int, `$providerNameList$delegate`: IntRef, `$editorRef`: ImeEditText, `$visionOverride`: BooleanArray, `$draftActive`: BooleanArray, `$usedSlotIds`: IntArray, `$providerName`: Array<String?>, `$editingApiUrl`: String, `$editingProviderId`: String, `$editingStoredProvider`: String, `$editingModel`: String, `$providerNameList`: Array<AlertDialog?>) {
        this.`$this_AiSlotContent` = `$this_AiSlotContent`
        this.`$prefs` = `$prefs`
        this.`$expandedProviderMenu` = `$expandedProviderMenu`
        this.`$providerTypeList` = `$providerIds`
        this.`$providerValues$delegate` = `$providerValues$delegate`
        this.`$expandedMaxTokensMenu` = `$providerNameList$delegate`
        this.`$editorRef` = `$editorRef`
        this.`$visionOverride` = `$visionOverride`
        this.`$draftActive` = `$draftActive`
        this.`$maxTokensValues$delegate` = `$usedSlotIds`
        this.`$providerIds` = `$providerName`
        this.`$editingApiUrl` = `$editingApiUrl`
        this.`$editingProviderId` = `$editingProviderId`
        this.`$editingStoredProvider` = `$editingStoredProvider`
        this.`$editingModel` = `$editingModel`
        this.`$providerName` = `$providerNameList`
    }

    @Suppress("UNCHECKED_CAST")
    override fun invoke(composerArg: Any?, dirtyArg: Any?) {
        val composer = composerArg as ComposerImpl
        val dirty = dirtyArg as Int
        // Compose skip check: the body runs unless bits 0 and 1 of dirty equal 2, meaning nothing
        // changed and skipping is allowed. For example, dirty = 2 goes to skipToGroupEnd.
        if (composer.shouldExecute(dirty and 1, (dirty and 3) != 2)) {
            val indexRef = `$expandedMaxTokensMenu`
            val selectedIndex = indexRef.element
            val apiUrl = `$editingApiUrl`
            // Prefix matching is case-sensitive, so "OLLAMA:x" does not count. The endpoint counts
            // as custom only while the shared index is negative.
            val isCustomEndpoint = (apiUrl.startsWith("ollama:", false) || apiUrl.startsWith("openai:", false)) && indexRef.element < 0
            // Non-short-circuit `or` makes every changed() call run. Compose stores each compared
            // value in the slot table, so the calls must happen every time, in this order.
            val saveChanged = composer.changedInstance(`$prefs`) or composer.changedInstance(`$providerIds`) or
                composer.changedInstance(`$providerTypeList`) or composer.changed(`$editingProviderId`) or
                composer.changed(`$editingModel`) or composer.changed(`$editingStoredProvider`) or
                composer.changedInstance(`$editorRef`) or composer.changedInstance(`$providerName`)
            // Two remembered slots are read in a fixed order, onSave then onDismiss. Reordering or
            // skipping one would pair each read with the wrong stored lambda.
            var onSave = composer.rememberedValue()
            if (saveChanged || onSave === Composer.Companion.Empty) {
                onSave = AiSlotSaveAction(`$prefs`, `$providerIds`, `$providerTypeList`, `$editingProviderId`, `$editingModel`, `$editingStoredProvider`, `$editorRef`, `$providerName`)
                composer.updateRememberedValue(onSave)
            }
            // onDismiss depends only on the dialog holder array, so it is rebuilt only when that
            // array instance changes.
            val dialogChanged = composer.changedInstance(`$providerName`)
            var onDismiss = composer.rememberedValue()
            if (dialogChanged || onDismiss === Composer.Companion.Empty) {
                onDismiss = DismissDialogAction(`$providerName`, 3)
                composer.updateRememberedValue(onDismiss)
            }
            SecureApiKeys.AiSlotContent(`$this_AiSlotContent`, `$prefs`, `$expandedProviderMenu`, `$providerTypeList`, `$providerValues$delegate`, selectedIndex, `$editorRef`, `$visionOverride`, `$draftActive`, `$maxTokensValues$delegate`, `$providerIds`, isCustomEndpoint, `$editingProviderId`, `$editingStoredProvider`, onSave as () -> Unit, onDismiss as () -> Unit, composer, 0)
        } else {
            composer.skipToGroupEnd()
        }
    }
}
