package helium314.keyboard.latin.ai

import android.content.SharedPreferences

import androidx.compose.foundation.text.KeyboardActionScope

/**
 * The keyboard-action form of the same send logic; the KeyboardActionScope argument is not used.
 * classId 0 sends a follow-up, and any other value sends a new message.
 */
class ExecuteOverlayKeyboardSendAction : Function1<KeyboardActionScope, Unit> {
    override fun invoke(runner: KeyboardActionScope) {
        when (this.classId) {
            0 -> {
                // Blank or whitespace-only input is ignored and stays in the field. Other input is
                // sent untrimmed.
                if (!inputState.value.isBlank()) {
                    val userInput = inputState.value
                    // userInput is read before this reset, so it still holds the typed text when
                    // passed on.
                    inputState.value = ""
                    VoiceRecordingService.showTypeExecuteOverlaySendFollowUp(
                        list, state, state1, state2, state3,
                        service, preferences, userInput
                    )
                }
            }
            else -> {
                if (!inputState.value.isBlank()) {
                    val userInput = inputState.value
                    inputState.value = ""
                    VoiceRecordingService.showExecuteOverlaySendMessage(
                        list, state, state1, state2, state3,
                        service, preferences, userInput
                    )
                }
            }
        }
    }

    constructor(inputState: androidx.compose.runtime.MutableState<String>, list: List<*>, state: androidx.compose.runtime.MutableState<*>, state1: androidx.compose.runtime.MutableState<*>, state2: androidx.compose.runtime.MutableState<*>, state3: androidx.compose.runtime.MutableState<*>, service: VoiceRecordingService, preferences: SharedPreferences, classId: Int) {
        this.classId = classId
        this.inputState = inputState
        this.list = list
        this.state = state
        this.state1 = state1
        this.state2 = state2
        this.state3 = state3
        this.service = service
        this.preferences = preferences
    }

    private val inputState: androidx.compose.runtime.MutableState<String>
    private val list: List<*>
    private val state: androidx.compose.runtime.MutableState<*>
    private val state1: androidx.compose.runtime.MutableState<*>
    private val state2: androidx.compose.runtime.MutableState<*>
    private val state3: androidx.compose.runtime.MutableState<*>
    private val service: VoiceRecordingService
    private val preferences: SharedPreferences
    private val classId: Int
}
