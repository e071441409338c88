/*
 * Asks VoiceRecordingService to stop by sending it an intent through startService on context, with
 * no extras attached. classId 0 sends VOICE_STOP and any other value sends VOICE_STOP_EXECUTE. The
 * intent is built with service as its Context and VoiceRecordingService as its target class.
 */
package helium314.keyboard.latin.ai

import android.content.Intent

class StopVoiceServiceAction : Function0<Unit> {
    override fun invoke() {
        when (this.classId) {
            0 -> {
                val intent = Intent(service, VoiceRecordingService::class.java)
                intent.action = "helium314.keyboard.VOICE_STOP"
                context.startService(intent)
            }
            else -> {
                val intent = Intent(service, VoiceRecordingService::class.java)
                intent.action = "helium314.keyboard.VOICE_STOP_EXECUTE"
                context.startService(intent)
            }
        }
    }

    constructor(service: VoiceRecordingService, context: VoiceRecordingService, classId: Int) {
        this.classId = classId
        this.service = service
        this.context = context
    }

    private val service: VoiceRecordingService
    private val context: VoiceRecordingService
    private val classId: Int
}
