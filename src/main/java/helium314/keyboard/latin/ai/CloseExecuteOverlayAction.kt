/*
 * A callback that removes the execute overlay from the given service and then stops that service,
 * taking the same two steps in the same order whatever classId it was built with.
 */
package helium314.keyboard.latin.ai

class CloseExecuteOverlayAction : Function0<Unit> {
    override fun invoke() {
        when (this.classId) {
            0 -> {
                service.removeExecuteOverlay()
                service.stopSelf()
            }
            else -> {
                service.removeExecuteOverlay()
                service.stopSelf()
            }
        }
    }

    constructor(service: VoiceRecordingService, classId: Int) {
        this.classId = classId
        this.service = service
    }

    private val service: VoiceRecordingService
    private val classId: Int
}
