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
                    list, state, state1, state2, state3,
                    service, preferences, text
                )
            }
            else -> {
                VoiceRecordingService.showTypeExecuteOverlaySendFollowUp(
                    list, state, state1, state2, state3,
                    service, preferences, text
                )
            }
        }
    }

    constructor(list: List<*>, state: androidx.compose.runtime.MutableState<*>, state1: androidx.compose.runtime.MutableState<*>, state2: androidx.compose.runtime.MutableState<*>, state3: androidx.compose.runtime.MutableState<*>, service: VoiceRecordingService, preferences: SharedPreferences, classId: Int) {
        this.classId = classId
        this.list = list
        this.state = state
        this.state1 = state1
        this.state2 = state2
        this.state3 = state3
        this.service = service
        this.preferences = preferences
    }

    private val list: List<*>
    private val state: androidx.compose.runtime.MutableState<*>
    private val state1: androidx.compose.runtime.MutableState<*>
    private val state2: androidx.compose.runtime.MutableState<*>
    private val state3: androidx.compose.runtime.MutableState<*>
    private val service: VoiceRecordingService
    private val preferences: SharedPreferences
    private val classId: Int
}
