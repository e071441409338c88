package helium314.keyboard.latin.ai

import android.content.SharedPreferences

/**
 * One callback whose behaviour depends on classId: 0 and 1 send a follow-up, and any other value
 * sends a new message through showExecuteOverlaySendMessage.
 */
class ExecuteOverlaySendAction : Function0<Unit> {
    override fun invoke() {
        when (this.classId) {
            0 -> {
                // Case 0 has no blank check: whitespace-only input is trimmed to an empty string
                // and still sent.
                val userInput = inputState.value.trim()
                // The text is read into userInput before the field is cleared, so the send gets
                // the typed text.
                inputState.value = ""
                VoiceRecordingService.showTypeExecuteOverlaySendFollowUp(
                    list, state, state1, state2, state3,
                    service, preferences, userInput
                )
            }
            1 -> {
                // Unlike case 0, blank input is ignored and left in the field. Non-blank input is
                // sent untrimmed.
                if (!inputState.value.isBlank()) {
                    val userInput = inputState.value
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
