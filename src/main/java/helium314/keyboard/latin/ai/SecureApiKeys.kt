package helium314.keyboard.latin.ai

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import androidx.compose.material.icons.filled.Clear
import org.json.JSONArray
import org.json.JSONObject

/** API keys (kept apart from the ordinary preferences), the launch intent and the cached model lists. */
object SecureApiKeys {
    const val EXTRA_CHAT_ID = "chat_id"
    const val EXTRA_REMINDER_ID = "reminder_id"
    const val EXTRA_REMINDER_DETAIL = "reminder_detail"

    private fun keys(): SharedPreferences =
        AiServiceSync.appContext.getSharedPreferences("secure_api_keys", Context.MODE_PRIVATE)

    /** The temperature panel's reset button label. */
    @JvmField val `lambda$2124409563`: Function3<androidx.compose.foundation.layout.RowScope, androidx.compose.runtime.Composer, Int, Unit> =
        { _, composer, _ -> helium314.keyboard.compat.androidx.compose.runtime.invokeComposable(composer) { androidx.compose.material3.Text("Reset") } }

    /** The chat search's clear button icon. */
    @JvmField val `lambda$1558680672`: Function2<androidx.compose.runtime.Composer, Int, Unit> = { composer, _ ->
        helium314.keyboard.compat.androidx.compose.runtime.invokeComposable(composer) {
            androidx.compose.material3.Icon(androidx.compose.material.icons.Icons.Filled.Clear, contentDescription = "Clear search")
        }
    }

    /** The model menu's entry when no model is listed. */
    @JvmField val `_lambda$_1248273749`: Function2<androidx.compose.runtime.Composer, Int, Unit> =
        { composer, _ -> helium314.keyboard.compat.androidx.compose.runtime.invokeComposable(composer) { androidx.compose.material3.Text("No models, open the AI settings") } }

    /** The stored key, "" when none is set. */
    fun getKey(name: String): String = keys().getString(name, "") ?: ""

    /** A reminder notification opens the conversation with the chat id (and reminder) as extras. */
    fun parseIntent(intent: Intent?): LaunchIntent {
        val chatId = intent?.getStringExtra(EXTRA_CHAT_ID) ?: return LaunchIntent.None
        return LaunchIntent.Reminder(chatId, intent.getStringExtra(EXTRA_REMINDER_ID), intent.getStringExtra(EXTRA_REMINDER_DETAIL))
    }

    private fun readList(json: String?): List<ModelItem>? = try {
        val arr = JSONArray(json ?: return null)
        (0 until arr.length()).map { arr.getJSONObject(it) }.map {
            ModelItem(it.getString("name"), it.getString("value"), it.optString("description"), it.optBoolean("derived"))
        }
    } catch (_: Exception) { null }

    private fun writeList(items: List<ModelItem>) = JSONArray(items.map {
        JSONObject().put("name", it.displayName).put("value", it.modelValue).put("description", it.description).put("derived", it.isDerived)
    }).toString()

    /** A model list cached per server: returned when it was fetched from one of the given urls. */
    private fun readCache(prefs: SharedPreferences, key: String, vararg urls: String): List<ModelItem>? {
        val o = try { JSONObject(prefs.getString(key, null) ?: return null) } catch (_: Exception) { return null }
        if (o.optString("url").let { it.isEmpty() || it !in urls }) return null
        return readList(o.optString("models"))
    }

    private fun writeCache(prefs: SharedPreferences, key: String, url: String, items: List<ModelItem>) =
        prefs.edit().putString(key, JSONObject().put("url", AiServiceSync.normalizeOllamaUrl(url)).put("models", writeList(items)).toString()).apply()

    fun readOllamaCache(prefs: SharedPreferences, url: String, fallback: String) = readCache(prefs, "ai_ollama_models_cache", url, fallback)
    fun writeOllamaCache(prefs: SharedPreferences, url: String, items: List<ModelItem>) = writeCache(prefs, "ai_ollama_models_cache", url, items)
    fun readOpenAiCompatCache(prefs: SharedPreferences, url: String, fallback: String) = readCache(prefs, "ai_openai_compat_models_cache", url, fallback)
    fun writeOpenAiCompatCache(prefs: SharedPreferences, url: String, items: List<ModelItem>) = writeCache(prefs, "ai_openai_compat_models_cache", url, items)

    /** The cloud models saved as presets in the settings. */
    fun loadCloudPresets(prefs: SharedPreferences) = ArrayList(readList(prefs.getString("ai_cloud_presets", null)).orEmpty())
    /** The cloud models last listed by the providers whose keys are set. */
    fun loadCloudModels(prefs: SharedPreferences) = ArrayList(readList(prefs.getString("ai_cloud_models", null)).orEmpty())

    fun cachedOllamaModels(prefs: SharedPreferences): List<ModelItem> =
        if (prefs.getString("ai_model_filter", "both") == "cloud") emptyList()
        else readOllamaCache(prefs, AiServiceSync.normalizeOllamaUrl(prefs.getString("ollama_url", "http://localhost:11434") ?: ""),
            AiServiceSync.normalizeOllamaUrl(prefs.getString("ollama_url_fallback", "") ?: "")).orEmpty()

    fun cachedOpenAiCompatibleModels(prefs: SharedPreferences): List<ModelItem> =
        if (prefs.getString("ai_model_filter", "both") == "cloud") emptyList()
        else readOpenAiCompatCache(prefs, AiServiceSync.normalizeOllamaUrl(prefs.getString("openai_compat_url", "") ?: ""),
            AiServiceSync.normalizeOllamaUrl(prefs.getString("openai_compat_url_fallback", "") ?: "")).orEmpty()
}
