/*
 * Handles the IME action of the execute overlay's text field and ignores the KeyboardActionScope
 * it receives. When the field holds non-blank text, it takes that text, clears the field, and
 * hands it to a VoiceRecordingService function together with the history, the four overlay states,
 * the service and the preferences. classId 0 sends it as a follow-up in the type-execute overlay,
 * and any other value sends it as a message. Blank or whitespace-only input does nothing and is
 * left in the field. Text is sent untrimmed, so "  hi " arrives with its spaces.
 */
package helium314.keyboard.latin.ai

import android.content.SharedPreferences

import androidx.compose.foundation.text.KeyboardActionScope

class ExecuteOverlayKeyboardSendAction : Function1<KeyboardActionScope, Unit> {
    override fun invoke(runner: KeyboardActionScope) {
        when (this.classId) {
            0 -> {
                if (!inputState.value.isBlank()) {
                    // The text is read before the field is cleared, because clearing it first
                    // would lose the input.
                    val userInput = inputState.value
                    inputState.value = ""
                    VoiceRecordingService.showTypeExecuteOverlaySendFollowUp(
                        history, processing, done, status, result,
                        service, preferences, userInput
                    )
                }
            }
            else -> {
                if (!inputState.value.isBlank()) {
                    val userInput = inputState.value
                    inputState.value = ""
                    VoiceRecordingService.showExecuteOverlaySendMessage(
                        history, processing, done, status, result,
                        service, preferences, userInput
                    )
                }
            }
        }
    }

    constructor(inputState: androidx.compose.runtime.MutableState<String>, history: List<*>, processing: androidx.compose.runtime.MutableState<*>, done: androidx.compose.runtime.MutableState<*>, status: androidx.compose.runtime.MutableState<*>, result: androidx.compose.runtime.MutableState<*>, service: VoiceRecordingService, preferences: SharedPreferences, classId: Int) {
        this.classId = classId
        this.inputState = inputState
        this.history = history
        this.processing = processing
        this.done = done
        this.status = status
        this.result = result
        this.service = service
        this.preferences = preferences
    }

    private val inputState: androidx.compose.runtime.MutableState<String>
    private val history: List<*>
    private val processing: androidx.compose.runtime.MutableState<*>
    private val done: androidx.compose.runtime.MutableState<*>
    private val status: androidx.compose.runtime.MutableState<*>
    private val result: androidx.compose.runtime.MutableState<*>
    private val service: VoiceRecordingService
    private val preferences: SharedPreferences
    private val classId: Int
}
