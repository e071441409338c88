package helium314.keyboard.latin.ai

import android.content.Context
import android.net.Uri
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Copies the captured photo into [target], deletes the temp file and queues the result
 * as an attachment.
 */
class CameraIngestAction(private val context: Context, private val tmp: File, private val target: File, private val vm: ChatViewModel) {
    suspend operator fun invoke() {
        withContext(Dispatchers.IO) {
            val ok = ingestImageFile(context, Uri.fromFile(tmp), target)
            // The temp file is deleted whether or not the copy succeeded.
            tmp.delete()
            // Only a successful copy is queued, on the main thread, as a camera capture that is
            // subject to the four-item limit.
            if (ok) withContext(Dispatchers.Main) {
                AttachmentAddAction(vm, target, 1)()
            }
        }
    }
}
