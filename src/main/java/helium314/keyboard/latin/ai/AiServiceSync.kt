package helium314.keyboard.latin.ai

object AiServiceSync {
    data class ModelsSplit(val baseModels: ArrayList<String>, val customModels: ArrayList<String>)
    data class ModelDetails(val parentModel: String, val system: String, val temperature: Float, val numCtx: Int)
    /**
     * toolCalls stays null for messages without tool calls; attachments defaults to an empty list.
     */
    data class ChatMessage(
        val role: String,
        val content: String,
        val attachments: List<MessageAttachment> = emptyList(),
        val toolCalls: List<AiToolRegistry.ToolCall>? = null,
        val toolCallId: String? = null,
        val toolName: String? = null,
    )
    data class McpRouteEntry(val server: McpRegistry.McpServer, val originalName: String)
    data class WhisperResult(
        val success: Boolean,
        val text: String,
        val httpCode: Int,
        val rawBody: String,
    ) {
        /**
         * Omitting the raw body stores it as an empty string.
         */
        constructor(success: Boolean, text: String, httpCode: Int) : this(success, text, httpCode, "")
    }
    enum class ToolProvider { GEMINI, OPENAI, ANTHROPIC, OLLAMA }
    data class ToolRoundResult(val text: String, val toolCalls: List<AiToolRegistry.ToolCall>, val error: String?)
    data class MessageAttachment(val path: String, val mimeType: String)
}
