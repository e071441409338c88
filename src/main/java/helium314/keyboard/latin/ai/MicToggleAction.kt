package helium314.keyboard.latin.ai

import android.content.SharedPreferences
import android.os.Handler
import helium314.keyboard.compat.androidx.compose.runtime.ParcelableSnapshotMutableState
import helium314.keyboard.latin.LatinIME
import kotlin.jvm.internal.Ref.ObjectRef

/**
 * The names of several fields do not match their types. `$prefs` is a snapshot state,
 * `$onSelectPrompt` holds the SharedPreferences, and `$onSubSectionDismiss` holds a Handler.
 */
class MicToggleAction : Function0<Unit> {
    val `$providerId`: List<*>
    val `$btnBg$delegate`: ParcelableSnapshotMutableState<*>
    val `$prefs`: ParcelableSnapshotMutableState<*>
    val `$modelInput`: ParcelableSnapshotMutableState<*>
    val `$apiUrlVal`: ParcelableSnapshotMutableState<*>
    val `$onSelectPrompt`: SharedPreferences
    val `$onSubSectionDismiss`: Handler
    val `$this_showAiVoiceNoteDialog`: LatinIME
    val `$context`: ImeEditText
    val `$tier`: String
    val `$safeBottomPadding$delegate`: ObjectRef<*>
    val `$onSuccess`: ParcelableSnapshotMutableState<*>
    // selects which of the merged lambda bodies runs in invoke
    val classId: Int

    constructor(`$providerId`: List<*>, `$btnBg$delegate`: ParcelableSnapshotMutableState<*>, `$prefs`: ParcelableSnapshotMutableState<*>, `$modelInput`: ParcelableSnapshotMutableState<*>, `$apiUrlVal`: ParcelableSnapshotMutableState<*>, `$onSelectPrompt`: SharedPreferences, `$onSubSectionDismiss`: Handler, `$this_showAiVoiceNoteDialog`: LatinIME, `$context`: ImeEditText, `$tier`: String, `$safeBottomPadding$delegate`: ObjectRef<*>, `$onSuccess`: ParcelableSnapshotMutableState<*>, classId: Int) {
        this.`$providerId` = `$providerId`
        this.`$btnBg$delegate` = `$btnBg$delegate`
        this.`$prefs` = `$prefs`
        this.`$modelInput` = `$modelInput`
        this.`$apiUrlVal` = `$apiUrlVal`
        this.`$onSelectPrompt` = `$onSelectPrompt`
        this.`$onSubSectionDismiss` = `$onSubSectionDismiss`
        this.`$this_showAiVoiceNoteDialog` = `$this_showAiVoiceNoteDialog`
        this.`$context` = `$context`
        this.`$tier` = `$tier`
        this.`$safeBottomPadding$delegate` = `$safeBottomPadding$delegate`
        this.`$onSuccess` = `$onSuccess`
        this.classId = classId
    }

    /**
     * Both branches pass identical arguments. The only difference is the selector, 0 or 1, given
     * to AiDialogSendTextAction, which picks the body that lambda runs.
     */
    override fun invoke() {
        when (classId) {
            0 -> {
                // A new AiDialogSendTextAction is built on every call, so no instance is shared between
                // invocations.
                val value = AiDialogSendTextAction(`$providerId`, `$btnBg$delegate`, `$prefs`, `$modelInput`, `$apiUrlVal`, `$onSelectPrompt`, `$onSubSectionDismiss`, `$this_showAiVoiceNoteDialog`, `$context`, 0)
                SecureApiKeys.showAiActionsDialogToggleVoice(`$tier`, `$safeBottomPadding$delegate`, `$onSuccess`, `$onSubSectionDismiss`, `$this_showAiVoiceNoteDialog`, `$modelInput`, `$onSelectPrompt`, value)
            }
            else -> {
                val value = AiDialogSendTextAction(`$providerId`, `$btnBg$delegate`, `$prefs`, `$modelInput`, `$apiUrlVal`, `$onSelectPrompt`, `$onSubSectionDismiss`, `$this_showAiVoiceNoteDialog`, `$context`, 1)
                SecureApiKeys.showAiActionsDialogToggleVoice(`$tier`, `$safeBottomPadding$delegate`, `$onSuccess`, `$onSubSectionDismiss`, `$this_showAiVoiceNoteDialog`, `$modelInput`, `$onSelectPrompt`, value)
            }
        }
    }
}
