package helium314.keyboard.latin.ai

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import androidx.compose.material.icons.filled.Clear
import androidx.core.content.edit
import org.json.JSONArray
import org.json.JSONObject

/**
 * API keys live in their own private preferences file, apart from the settings; the model lists last
 * fetched from the Ollama and OpenAI-compatible servers are cached in the settings, with their URL.
 */
object SecureApiKeys {
    const val EXTRA_CHAT_ID = "chat_id"
    const val EXTRA_REMINDER_ID = "reminder_id"
    const val EXTRA_REMINDER_DETAIL = "reminder_detail"

    /** Runs a pending AI call once its key is set up (the clipboard flow stores it here). */
    var action: (() -> Unit)? = null

    private fun keyStore(): SharedPreferences =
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
    fun getKey(name: String): String = keyStore().getString(name, "").orEmpty()

    /** Stores a key; a blank value removes it. */
    fun setKey(name: String, value: String) = keyStore().edit {
        if (value.isBlank()) remove(name) else putString(name, value.trim())
    }

    fun writeOllamaCache(prefs: SharedPreferences, url: String, models: List<ModelItem>) =
        writeCache(prefs, "ai_ollama_models_cache", url, models)

    /** The cached Ollama models when they were fetched from one of the given URLs. */
    fun readOllamaCache(prefs: SharedPreferences, vararg urls: String): List<ModelItem>? =
        readCache(prefs, "ai_ollama_models_cache", urls)

    fun writeOpenAiCompatCache(prefs: SharedPreferences, url: String, models: List<ModelItem>) =
        writeCache(prefs, "ai_openai_compat_models_cache", url, models)

    fun readOpenAiCompatCache(prefs: SharedPreferences, vararg urls: String): List<ModelItem>? =
        readCache(prefs, "ai_openai_compat_models_cache", urls)

    fun cachedOllamaModels(prefs: SharedPreferences): List<ModelItem> = readCache(prefs, "ai_ollama_models_cache", null).orEmpty()

    fun cachedOpenAiCompatibleModels(prefs: SharedPreferences): List<ModelItem> =
        readCache(prefs, "ai_openai_compat_models_cache", null).orEmpty()

    /** The cloud presets of the AI settings (ai_cloud_presets: {name, model, prompt}) as picker items with their prompt. */
    fun loadCloudPresets(prefs: SharedPreferences): ArrayList<ModelItem> {
        val array = try { JSONArray(prefs.getString("ai_cloud_presets", "[]")) } catch (e: Exception) { JSONArray() }
        return (0 until array.length()).mapTo(ArrayList()) {
            array.getJSONObject(it).run { ModelItem(optString("name"), optString("model"), optString("prompt"), true) }
        }
    }

    /** A reminder notification opens the conversation with the chat id (and reminder) as extras. */
    fun parseIntent(intent: Intent?): LaunchIntent {
        val chatId = intent?.getStringExtra(EXTRA_CHAT_ID) ?: return LaunchIntent.None
        return LaunchIntent.Reminder(chatId, intent.getStringExtra(EXTRA_REMINDER_ID), intent.getStringExtra(EXTRA_REMINDER_DETAIL))
    }

    /** The cloud models last listed by the providers whose keys are set (ai_cloud_models, stored as the caches' model list). */
    fun loadCloudModels(prefs: SharedPreferences): ArrayList<ModelItem> =
        ArrayList(readCache(prefs, "ai_cloud_models", null).orEmpty())

    private fun writeCache(prefs: SharedPreferences, prefKey: String, url: String, models: List<ModelItem>) {
        val array = JSONArray()
        for (m in models) array.put(JSONObject().put("name", m.displayName).put("value", m.modelValue)
            .put("prompt", m.customPrompt).put("preset", m.isCustomPreset))
        prefs.edit { putString(prefKey, JSONObject().put("url", url).put("models", array).toString()) }
    }

    private fun readCache(prefs: SharedPreferences, prefKey: String, urls: Array<out String>?): List<ModelItem>? {
        val o = try { JSONObject(prefs.getString(prefKey, null) ?: return null) } catch (e: Exception) { return null }
        if (urls != null && o.optString("url") !in urls) return null
        val array = o.optJSONArray("models") ?: return null
        return (0 until array.length()).map {
            val m = array.getJSONObject(it)
            ModelItem(m.optString("name"), m.optString("value"), m.optString("prompt"), m.optBoolean("preset"))
        }
    }
}
