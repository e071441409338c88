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

    constructor(list: List<*>, state: androidx.compose.runtime.MutableState<*>, state1: androidx.compose.runtime.MutableState<*>, state2: androidx.compose.runtime.MutableState<*>, state3: androidx.compose.runtime.MutableState<*>, service: VoiceRecordingService, preferences: SharedPreferences, i: Int) {
        this.classId = i
        this.list = list
        this.state = state
        this.state1 = state1
        this.state2 = state2
        this.state3 = state3
        this.service = service
        this.preferences = preferences
    }

    private final val list: List<*>
    private final val state: androidx.compose.runtime.MutableState<*>
    private final val state1: androidx.compose.runtime.MutableState<*>
    private final val state2: androidx.compose.runtime.MutableState<*>
    private final val state3: androidx.compose.runtime.MutableState<*>
    private final val service: VoiceRecordingService
    private final val preferences: SharedPreferences
    private final val classId: Int
}
