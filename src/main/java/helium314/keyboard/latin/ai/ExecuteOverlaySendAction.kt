/*
 * A button-style counterpart of the keyboard send action that takes the overlay's input, clears
 * the field and forwards the input to VoiceRecordingService. classId 0 trims the text and sends it
 * as a type-execute follow-up with no blank check, so "   " is forwarded as an empty string.
 * classId 1 sends the same kind of follow-up, but only for non-blank text and without trimming.
 * Any other value sends non-blank, untrimmed text through showExecuteOverlaySendMessage.
 */
package helium314.keyboard.latin.ai

import android.content.SharedPreferences

class ExecuteOverlaySendAction : Function0<Unit> {
    override fun invoke() {
        when (this.classId) {
            0 -> {
                // trim removes leading and trailing whitespace, so "  ok " is sent as "ok".
                val userInput = inputState.value.trim()
                inputState.value = ""
                VoiceRecordingService.showTypeExecuteOverlaySendFollowUp(
                    history, processing, done, status, result,
                    service, preferences, userInput
                )
            }
            1 -> {
                // Blank input, for example "\t ", skips the send and leaves the field as it was.
                if (!inputState.value.isBlank()) {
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
