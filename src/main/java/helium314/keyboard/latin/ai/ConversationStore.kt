/*
 * Saves chats as JSON files named by chat id under noBackupFilesDir/conversations and reads them
 * back into StoredChat values. save, load and delete are synchronized on the object, so they never
 * overlap. listAll finds files by their ".json" suffix and calls load on each. A file that fails
 * to load is dropped from the list. loadChatItems sorts the listAll result and maps each chat to a
 * ChatMeta row.
 */
package helium314.keyboard.latin.ai

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject
import java.io.File

/** Saved chats: one JSON file per chat in noBackupFilesDir/conversations, beside the chat's attachment folder. */
object ConversationStore {
    data class StoredAttachment(val path: String, val mimeType: String)
    data class StoredMessage(
        val role: String, val content: String, val modelLabel: String, val isError: Boolean,
        val attachments: List<StoredAttachment>, val tokenCount: Int?,
    )
    data class StoredChat(
        val id: String, val title: String, val modelValue: String, val createdAt: Long, val updatedAt: Long,
        val messages: List<StoredMessage>, val isPinned: Boolean, val systemPrompt: String, val temperature: Float?,
    )
    /** A row of the history drawer; messages are kept for the chat search. */
    data class ChatMeta(val id: String, val title: String, val updatedAt: Long, val pinned: Boolean, val messages: List<StoredMessage>)

    /**
     * mkdirs runs on every lookup, so the folder exists before any read, write or listing. It does
     * nothing if the folder is already there.
     */
    private fun dir(ctx: Context) = File(ctx.noBackupFilesDir, "conversations").apply { mkdirs() }
    /**
     * The id is used as the file name unchanged, so chat "abc" is stored as
     * conversations/abc.json.
     */
    private fun file(ctx: Context, id: String) = File(dir(ctx), "$id.json")

    @Synchronized
    fun save(ctx: Context, chat: StoredChat) {
        val msgs = JSONArray()
        // A null tokenCount is written as JSON null so that load can tell it apart with isNull and
        // restore null, not 0.
        for (m in chat.messages) msgs.put(JSONObject().put("role", m.role).put("content", m.content)
            .put("modelLabel", m.modelLabel).put("isError", m.isError).put("tokenCount", m.tokenCount ?: JSONObject.NULL)
            .put("attachments", JSONArray(m.attachments.map { JSONObject().put("path", it.path).put("mimeType", it.mimeType) })))
        // temperature is widened to Double, or stored as JSON null; load narrows it back with
        // toFloat.
        val json = JSONObject().put("id", chat.id).put("title", chat.title).put("modelValue", chat.modelValue)
            .put("createdAt", chat.createdAt).put("updatedAt", chat.updatedAt).put("isPinned", chat.isPinned)
            .put("systemPrompt", chat.systemPrompt).put("temperature", chat.temperature?.toDouble() ?: JSONObject.NULL)
            .put("messages", msgs)
        val target = file(ctx, chat.id)
        // The JSON first goes to "<id>.json.tmp", and the rename then puts it in place of the chat
        // file. A write that throws leaves the previous file in place.
        val tmp = File(target.path + ".tmp")
        tmp.writeText(json.toString())
        tmp.renameTo(target)
    }

    @Synchronized
    fun load(ctx: Context, id: String): StoredChat? = try {
        // Any exception returns null, for example a missing file, malformed JSON or a missing
        // required key.
        val o = JSONObject(file(ctx, id).readText())
        // The getX calls throw when "messages", "id", "role" or "content" is missing, which leads
        // to null. The optX calls fall back to "", 0 or false.
        val arr = o.getJSONArray("messages")
        StoredChat(
            o.getString("id"), o.optString("title"), o.optString("modelValue"), o.optLong("createdAt"), o.optLong("updatedAt"),
            (0 until arr.length()).map { i ->
                val m = arr.getJSONObject(i)
                // A message with no "attachments" array loads with an empty list.
                val atts = m.optJSONArray("attachments") ?: JSONArray()
                StoredMessage(m.getString("role"), m.getString("content"), m.optString("modelLabel"), m.optBoolean("isError"),
                    (0 until atts.length()).map { StoredAttachment(atts.getJSONObject(it).getString("path"), atts.getJSONObject(it).getString("mimeType")) },
                    if (m.isNull("tokenCount")) null else m.getInt("tokenCount"))
            },
            o.optBoolean("isPinned"), o.optString("systemPrompt"), if (o.isNull("temperature")) null else o.getDouble("temperature").toFloat(),
        )
    } catch (_: Exception) { null }

    /** Deletes the chat and its attachment folder. */
    @Synchronized
    fun delete(ctx: Context, id: String) {
        file(ctx, id).delete()
        // The attachment folder has the bare id as its name, with no extension. Deleting a folder
        // that does not exist raises no error.
        File(dir(ctx), id).deleteRecursively()
    }

    /**
     * Leftover ".json.tmp" files end in ".tmp" and so are skipped. Each load takes the lock
     * separately, so the list is not read under one lock.
     */
    fun listAll(ctx: Context): List<StoredChat> =
        dir(ctx).listFiles { f -> f.name.endsWith(".json") }.orEmpty().mapNotNull { load(ctx, it.name.removeSuffix(".json")) }
}

/** The drawer's rows: pinned chats first, then the most recently updated. */
internal fun loadChatItems(model: ChatViewModel): List<ConversationStore.ChatMeta> =
    ConversationStore.listAll(model.appContext)
        .sortedWith(compareByDescending<ConversationStore.StoredChat> { it.isPinned }.thenByDescending { it.updatedAt })
        .map { ConversationStore.ChatMeta(it.id, it.title, it.updatedAt, it.isPinned, it.messages) }
