package helium314.keyboard.latin.ai

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject
import java.io.File

/** A reminder; chatId null means it belongs to no chat. */
data class Reminder(val id: String, val chatId: String?, val text: String, val repeat: Boolean = false, val read: Boolean = false)

/** Reminders, kept in one JSON file; a chat shows as unread while it has an unread reminder. */
object ReminderStore {
    private fun file(ctx: Context) = File(ctx.filesDir, "reminders.json")

    @Synchronized
    fun all(ctx: Context): List<Reminder> = try {
        val arr = JSONArray(file(ctx).readText())
        (0 until arr.length()).map { i ->
            val o = arr.getJSONObject(i)
            Reminder(o.getString("id"), if (o.isNull("chatId")) null else o.getString("chatId"), o.optString("text"),
                o.optBoolean("repeat"), o.optBoolean("read"))
        }
    } catch (_: Exception) { emptyList() }

    @Synchronized
    private fun write(ctx: Context, list: List<Reminder>) {
        file(ctx).writeText(JSONArray(list.map {
            JSONObject().put("id", it.id).put("chatId", it.chatId ?: JSONObject.NULL).put("text", it.text)
                .put("repeat", it.repeat).put("read", it.read)
        }).toString())
    }

    /** The reminders of one chat, or the unscoped ones for a null id. */
    fun load(ctx: Context, chatId: String?): List<Reminder> = all(ctx).filter { it.chatId == chatId }

    fun get(ctx: Context, id: String): Reminder? = all(ctx).firstOrNull { it.id == id }

    @Synchronized
    fun save(ctx: Context, reminder: Reminder) = write(ctx, all(ctx).filter { it.id != reminder.id } + reminder)

    @Synchronized
    fun delete(ctx: Context, id: String) = write(ctx, all(ctx).filter { it.id != id })

    @Synchronized
    fun markReadForChat(ctx: Context, chatId: String?) =
        write(ctx, all(ctx).map { if (it.chatId == chatId) it.copy(read = true) else it })

    fun hasUnreadUnscoped(ctx: Context) = all(ctx).any { it.chatId == null && !it.read }
}

/** Chats with unread reminders, and whether an unread reminder belongs to no chat. */
internal fun loadUnreadState(model: ChatViewModel): Pair<Set<String>, Boolean> {
    val all = ReminderStore.all(model.appContext).filter { !it.read }
    return Pair(all.mapNotNull { it.chatId }.toSet(), all.any { it.chatId == null })
}
