package helium314.keyboard.latin.ai

/** One chat message as the conversation screen shows it; attachments are files in the chat's folder. */
data class UiMessage(
    val role: String,
    val content: String,
    val modelLabel: String,
    val isPending: Boolean,
    val isError: Boolean,
    val isLocalError: Boolean = false,
    val attachments: List<AiServiceSync.MessageAttachment> = emptyList(),
    val tokenCount: Int? = null,
)

/** A picked or captured file waiting to be sent with the next message. */
data class QueuedAttachment(val localPath: String, val mimeType: String)
