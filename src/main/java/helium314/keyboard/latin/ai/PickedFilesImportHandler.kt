package helium314.keyboard.latin.ai

import android.content.Context
import android.net.Uri
import java.io.File
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Handles the uris returned by a file picker: makes sure a chat id exists and imports the files
 * into the chat's folder below "conversations" in the no-backup files directory.
 */
class PickedFilesImportHandler(val model: ChatViewModel, val context: Context, val scope: CoroutineScope, val classId: Int) : Function1<List<Uri>, Unit> {
    override fun invoke(uris: List<Uri>) {
        when (classId) {
            0 -> {
                // An empty list does nothing: no chat id is assigned and no directory is created.
                if (uris.isNotEmpty()) {
                    var chatId = model.currentChatId
                    // A missing chat id is replaced with a random UUID and stored on model. Later
                    // imports in the same chat then reuse the same folder.
                    if (chatId == null) {
                        chatId = UUID.randomUUID().toString()
                        model.currentChatId = chatId
                    }
                    val conversationsDir = File(context.noBackupFilesDir, "conversations")
                    if (!conversationsDir.exists()) {
                        // Only the "conversations" parent is created here, and the mkdirs result
                        // is ignored. chatDir is handed to the task without being created.
                        conversationsDir.mkdirs()
                    }
                    val chatDir = File(conversationsDir, chatId)
                    // classId 0 passes 1 to pickedFilesImportTask, and any other classId passes 0.
                    // Otherwise both branches are identical. The import runs in
                    // scope, so this returns before it finishes.
                    scope.launch(block = pickedFilesImportTask(uris, model, chatDir, context, null, 1))
                }
            }
            else -> {
                if (uris.isNotEmpty()) {
                    var chatId = model.currentChatId
                    if (chatId == null) {
                        chatId = UUID.randomUUID().toString()
                        model.currentChatId = chatId
                    }
                    val conversationsDir = File(context.noBackupFilesDir, "conversations")
                    if (!conversationsDir.exists()) {
                        conversationsDir.mkdirs()
                    }
                    val chatDir = File(conversationsDir, chatId)
                    scope.launch(block = pickedFilesImportTask(uris, model, chatDir, context, null, 0))
                }
            }
        }
    }

}
