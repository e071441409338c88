/*
 * Reads and writes the MCP server list and keeps the last parsed or saved list in a volatile
 * cache, so repeated reads skip JSON parsing. listAllServers parses only while the cache is null,
 * saveAll replaces it, and invalidateCache forces the next read to parse again.
 */
package helium314.keyboard.latin.ai

import android.content.SharedPreferences
import androidx.core.content.edit
import org.json.JSONArray
import org.json.JSONObject

/** The user's MCP servers, stored as a JSON list in the settings (key mcp_servers). */
object McpRegistry {
    data class McpServer(val id: String, val name: String, val url: String, val token: String, val enabled: Boolean, val transport: String)

    @Volatile private var cache: List<McpServer>? = null

    fun listAllServers(prefs: SharedPreferences): List<McpServer> = cache ?: run {
        // Malformed stored JSON gives an empty list instead of throwing, and that empty list is
        // then cached.
        val array = try { JSONArray(prefs.getString("mcp_servers", "[]")) } catch (e: Exception) { JSONArray() }
        (0 until array.length()).map {
            val o = array.getJSONObject(it)
            // A missing field reads as an empty string, while enabled defaults to true and
            // transport to http.
            McpServer(o.optString("id"), o.optString("name"), o.optString("url"), o.optString("token"),
                o.optBoolean("enabled", true), o.optString("transport", "http"))
        }.also { cache = it }
    }

    fun saveAll(prefs: SharedPreferences, servers: List<McpServer>) {
        val array = JSONArray()
        for (s in servers) array.put(JSONObject().put("id", s.id).put("name", s.name).put("url", s.url)
            .put("token", s.token).put("enabled", s.enabled).put("transport", s.transport))
        prefs.edit { putString("mcp_servers", array.toString()) }
        cache = servers
    }

    fun invalidateCache() {
        cache = null
    }
}
