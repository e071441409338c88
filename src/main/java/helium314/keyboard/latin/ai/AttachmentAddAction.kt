package helium314.keyboard.latin.ai

import java.io.File

/** Queues [file] as an attachment: a PDF for type 3, otherwise a JPEG image. */
class AttachmentAddAction(private val vm: ChatViewModel, private val file: File, private val type: Int) {
    suspend operator fun invoke() = when (type) {
        1 -> { // camera
            // Camera captures stop being queued once four attachments are waiting; other types add
            // no limit here.
            if (vm.queuedAttachments.size < 4)
                vm.queuedAttachments.add(QueuedAttachment(file.absolutePath, "image/jpeg"))
            Unit
        }
        3 -> vm.queuedAttachments.add(QueuedAttachment(file.absolutePath, "application/pdf"))
        else -> vm.queuedAttachments.add(QueuedAttachment(file.absolutePath, "image/jpeg"))
    }
}
