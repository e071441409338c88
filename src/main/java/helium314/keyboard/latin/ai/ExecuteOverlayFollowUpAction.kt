/*
 * Hands text to the overlay's follow-up sender. It keeps the history list, four states, the
 * service and the preferences given at construction, and passes them in a fixed order with each
 * incoming text. No field changes after construction, so every call reuses the same history list
 * and state objects.
 */
package helium314.keyboard.latin.ai

import android.content.SharedPreferences

/**
 * Forwards text straight to showTypeExecuteOverlaySendFollowUp. Both branches are identical, so
 * classId has no effect.
 */
class ExecuteOverlayFollowUpAction : Function1<String, Unit> {
    override fun invoke(text: String) {
        when (this.classId) {
            0 -> {
                // No blank check or trimming happens here, so empty text is passed on unchanged.
                VoiceRecordingService.showTypeExecuteOverlaySendFollowUp(
                    history, processing, done, status, result,
                    service, preferences, text
                )
            }
            else -> {
                VoiceRecordingService.showTypeExecuteOverlaySendFollowUp(
                    history, processing, done, status, result,
                    service, preferences, text
                )
            }
        }
    }

    /**
     * The arguments are stored by reference and not checked. classId only picks between branches
     * that make the same call.
     */
    constructor(history: List<*>, processing: androidx.compose.runtime.MutableState<*>, done: androidx.compose.runtime.MutableState<*>, status: androidx.compose.runtime.MutableState<*>, result: androidx.compose.runtime.MutableState<*>, service: VoiceRecordingService, preferences: SharedPreferences, classId: Int) {
        this.classId = classId
        this.history = history
        this.processing = processing
        this.done = done
        this.status = status
        this.result = result
        this.service = service
        this.preferences = preferences
    }

    /**
     * Declared as List<*>, so the element type is never checked here. The list is passed to the
     * service unchanged.
     */
    private val history: List<*>
    private val processing: androidx.compose.runtime.MutableState<*>
    private val done: androidx.compose.runtime.MutableState<*>
    private val status: androidx.compose.runtime.MutableState<*>
    private val result: androidx.compose.runtime.MutableState<*>
    private val service: VoiceRecordingService
    private val preferences: SharedPreferences
    private val classId: Int
}
