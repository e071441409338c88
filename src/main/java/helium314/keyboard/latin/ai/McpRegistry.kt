package helium314.keyboard.latin.ai

/** The MCP servers the AI may call tools on. */
object McpRegistry {
    data class McpServer(val id: String, val name: String, val url: String)
}
