/*
 * Holds only data types for AI tool use: tool definitions with a JSON parameter schema, calls with
 * id, name and JSON arguments, search results, error-flagged tool results, and a search response.
 */
package helium314.keyboard.latin.ai

import org.json.JSONObject

object AiToolRegistry {
    data class ToolDef(
        val name: String,
        val description: String,
        val parametersSchema: JSONObject,
    )
    data class ToolCall(val id: String, val name: String, val args: JSONObject)
    data class SearchResult(val title: String, val url: String, val snippet: String)
    data class ToolResult(val content: String, val isError: Boolean)
    data class TavilyResponse(val answer: String?, val results: ArrayList<SearchResult>)
}
