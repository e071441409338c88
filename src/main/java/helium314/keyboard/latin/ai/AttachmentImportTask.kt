/*
 * Copies each picked Uri into a new uniquely named file under targetDir and then hands that file
 * to the view model. The copy runs in the caller's coroutine, and only the attachment call
 * switches to the main thread.
 */
package helium314.keyboard.latin.ai

import android.content.Context
import android.net.Uri
import java.io.File
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Copies the picked [uris] into [targetDir] and queues them on [vm], stopping once four
 * attachments are queued.
 *
 * [kind]:
 *   0 = PDF documents
 *   1 = images from the gallery
 */
internal class AttachmentImportTask(
    private val kind: Int,
    private val uris: List<Uri>,
    private val vm: ChatViewModel,
    private val targetDir: File,
    private val context: Context
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        for (uri in uris) {
            // The count is read before each copy. Each earlier add finished on the main thread
            // before the loop went on, so uris past the cap are never copied.
            if (vm.queuedAttachments.size >= 4) break
            if (kind == 0) {
                val dest = File(targetDir, "doc_${UUID.randomUUID()}.pdf")
                // A failed copy skips only this uri, and the loop moves on to the next one.
                if (!ingestRawFile(context, uri, dest)) continue
                withContext(Dispatchers.Main) { vm.addPdfAttachment(dest) }
            } else {
                // Any kind other than 0 takes this image path, and the file always gets a .jpg
                // name.
                val dest = File(targetDir, "img_${UUID.randomUUID()}.jpg")
                if (!ingestImageFile(context, uri, dest)) continue
                withContext(Dispatchers.Main) { vm.addImageAttachment(dest) }
            }
        }
    }
}
