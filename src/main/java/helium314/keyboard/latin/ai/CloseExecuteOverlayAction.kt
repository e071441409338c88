package helium314.keyboard.latin.ai

/**
 * Both classId branches are identical: the execute overlay is removed first, then the service
 * stops itself.
 */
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

    constructor(service: VoiceRecordingService, i: Int) {
        this.classId = i
        this.service = service
    }

    private final val service: VoiceRecordingService
    private final val classId: Int
}
