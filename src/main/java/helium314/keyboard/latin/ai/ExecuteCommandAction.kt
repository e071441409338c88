/*
 * A no-argument callback whose behaviour is chosen by classId. Values 0 and 1 forward the stored
 * service, list, preferences and four states to VoiceRecordingService.executeCommand. Any other
 * value, which the seven-argument constructor fixes at 2, starts a streamed preview for the model
 * picked in a snapshot list. The untyped fields first to fourth hold different types depending on
 * which constructor ran. The casts in invoke therefore only hold when classId matches the
 * constructor that filled them.
 */
package helium314.keyboard.latin.ai

import android.content.SharedPreferences

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

import helium314.keyboard.latin.utils.ToolbarKey

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class ExecuteCommandAction : Function0<Unit> {
    override fun invoke() {
        when (this.classId) {
            0 -> {
                (this.first as VoiceRecordingService).executeCommand(
                    this.second as List<*>,
                    this.preferences,
                    this.state,
                    this.state1,
                    this.third as MutableState<*>,
                    this.fourth as MutableState<*>
                )
            }
            1 -> {
                (this.first as VoiceRecordingService).executeCommand(
                    this.second as List<*>,
                    this.preferences,
                    this.state,
                    this.state1,
                    this.third as MutableState<*>,
                    this.fourth as MutableState<*>
                )
            }
            else -> {
                val list = this.first as SnapshotStateList<*>
                val listState = this.second as androidx.compose.runtime.MutableIntState
                val scope = this.third as CoroutineScope
                val text = this.fourth as String
                val currentPending = list.size
                val idx = listState.intValue
                // An index outside the list, such as 3 or -1 for a list of three, leaves every
                // state untouched and starts nothing.
                if (idx in 0 until currentPending) {
                    val selected = list[listState.intValue] as ModelItem
                    // Custom presets get an empty key; otherwise the key string comes from the
                    // constructor's state1, which is stored in the state field.
                    val effectiveKey = if (selected.isCustomPreset) "" else this.state.value as String
                    // The stored lambda builds a new ProcessTextStartPreview from the same scope,
                    // text, model, key and preferences, so invoking it later starts this preview
                    // again.
                    SecureApiKeys.action = { ProcessTextStartPreview(scope, text, selected, effectiveKey, preferences).invoke() }
                    (this.state1 as MutableState<ProcessStage>).value = ProcessStage.RESULT
                    // The bridge is reset to empty text and no error before the launch, so output
                    // from an earlier run does not remain visible once streaming starts.
                    AiStreamBridge.text.value = ""
                    AiStreamBridge.errorMessage = null
                    AiStreamBridge.state.value = AiStreamBridge.State.STREAMING
                    // The cancel handle is registered under the AI_CLIPBOARD key and passed into
                    // streamPreview on the IO dispatcher.
                    val handle = AiCancelRegistry.start(ToolbarKey.AI_CLIPBOARD)
                    scope.launch(Dispatchers.IO) {
                        streamPreview(text, selected, effectiveKey, preferences, handle)
                    }
                }
            }
        }
    }

    /**
     * The arguments are stored out of order: state1 becomes the key field state, and state2
     * becomes the stage field state1.
     */
    constructor(list: SnapshotStateList<*>, state: androidx.compose.runtime.MutableIntState, state1: androidx.compose.runtime.MutableState<*>, scope: CoroutineScope, text: String, preferences: SharedPreferences, state2: androidx.compose.runtime.MutableState<*>) {
        this.classId = 2
        this.first = list
        this.second = state
        this.state = state1
        this.third = scope
        this.fourth = text
        this.preferences = preferences
        this.state1 = state2
    }

    constructor(service: VoiceRecordingService, list: List<*>, preferences: SharedPreferences, state: androidx.compose.runtime.MutableState<*>, state1: androidx.compose.runtime.MutableState<*>, state2: androidx.compose.runtime.MutableState<*>, state3: androidx.compose.runtime.MutableState<*>, classId: Int) {
        this.classId = classId
        this.first = service
        this.second = list
        this.preferences = preferences
        this.state = state
        this.state1 = state1
        this.third = state2
        this.fourth = state3
    }

    private val first: Any
    private val second: Any
    private val state: androidx.compose.runtime.MutableState<*>
    private val state1: androidx.compose.runtime.MutableState<*>
    private val third: Any
    private val fourth: Any
    private val preferences: SharedPreferences
    private val classId: Int
}
