/*
 * Helpers behind a chat view model that check whether an Ollama server answers, reload the chat
 * list and unread markers, and list custom models from an OpenAI-compatible server. The suspend
 * functions do their loading first and then write the results into ChatViewModel fields. Chat and
 * unread loading run on Dispatchers.IO. The Ollama probe runs on the caller's dispatcher and
 * switches to Main only to store its result.
 */
package helium314.keyboard.latin.ai

import android.content.SharedPreferences
import androidx.activity.OnBackPressedCallback
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.TooltipState
import androidx.compose.ui.focus.FocusRequester
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun probeOllama(model: ChatViewModel) {
    val ollamaUrl = AiServiceSync.resolveOllamaBaseUrl(model.prefs)
    // A blank resolved URL resets the Ollama state on Main and skips the network probe entirely.
    if (ollamaUrl.isBlank()) {
        withContext(Dispatchers.Main) {
            resetOllamaState(model)
        }
        return
    }

    val ok = try {
        val conn = (
            URL("$ollamaUrl/api/tags").openConnection()
            as HttpURLConnection
            ).apply {
            connectTimeout = 3000
            readTimeout = 3000
            requestMethod = "GET"
        }
        // The connection is disconnected in finally, even if reading the status throws; a timeout
        // after 3000 ms or any other exception makes the result false.
        val code = try { conn.responseCode } finally { conn.disconnect() }
        code == HttpURLConnection.HTTP_OK
    } catch (_: Exception) {
        false
    }

    withContext(Dispatchers.Main) {
        model.ollamaReachable = ok
    }
}

internal suspend fun refreshChatList(model: ChatViewModel) {
    val list = withContext(Dispatchers.IO) {
        loadChatItems(model)
    }
    // The list is loaded on IO and then swapped in place on the caller's context, so observers of
    // chatList see the new contents.
    model.chatList.clear()
    model.chatList.addAll(list)
}

internal suspend fun refreshUnreadState(model: ChatViewModel) {
    val (unreadIds, hasUnscoped) = withContext(Dispatchers.IO) {
        loadUnreadState(model)
    }
    model.unreadChatIds = unreadIds
    model.unreadHasUnscoped = hasUnscoped
}

internal suspend fun applyBackCallbackState(callback: OnBackPressedCallback, ok: Boolean) {
    // the setter also notifies the enabled-changed listener
    callback.isEnabled = ok
}

/** Dismisses the tooltip once it should no longer be shown. */
@OptIn(ExperimentalMaterial3Api::class)
internal suspend fun dismissTooltipIfUnreachable(state: TooltipState, ok: Boolean) {
    if (!ok) {
        state.dismiss()
    }
}

internal fun loadCustomModels(
    prefs: SharedPreferences,
    forceRefresh: Boolean,
): List<ModelItem> {
    // The "cloud" filter, or having neither URL configured, gives an empty list before any cache
    // read or network call.
    if (prefs.getString("ai_model_filter", "both") == "cloud") {
        return emptyList()
    }

    val openAiCompatPrimary =
        AiServiceSync.normalizeOllamaUrl(prefs.getString("openai_compat_url", "") ?: "")
    val openAiCompatFallback =
        AiServiceSync.normalizeOllamaUrl(prefs.getString("openai_compat_url_fallback", "") ?: "")
    if (openAiCompatPrimary.isEmpty() && openAiCompatFallback.isEmpty()) {
        return emptyList()
    }

    if (!forceRefresh) {
        SecureApiKeys.readOpenAiCompatCache(prefs, openAiCompatPrimary, openAiCompatFallback)?.let {
            return it
        }
    }

    // A fetch failure or an empty resolved URL falls back to the cache, and to an empty list if
    // nothing is cached.
    val openAiCompatUrl = AiServiceSync.resolveOpenAiCompatBaseUrl(prefs)
    return if (openAiCompatUrl.isNotEmpty()) {
        try {
            val key = SecureApiKeys.getKey("openai_compat_api_key")
            val ids = AiServiceSync.fetchOpenAiCompatibleModels(openAiCompatUrl, key)
            // For example, the id llama3 becomes ModelItem("llama3 (custom)", "openai:llama3").
            val items = ids.map { ModelItem("$it (custom)", "openai:$it") }
            // The cache is written under the resolved URL, while reads pass both the primary and
            // fallback URLs.
            SecureApiKeys.writeOpenAiCompatCache(prefs, openAiCompatUrl, items)
            items
        } catch (_: Exception) {
            SecureApiKeys.readOpenAiCompatCache(prefs, openAiCompatPrimary, openAiCompatFallback)
                ?: emptyList()
        }
    } else {
        SecureApiKeys.readOpenAiCompatCache(prefs, openAiCompatPrimary, openAiCompatFallback)
            ?: emptyList()
    }
}

internal suspend fun requestFocusIfReachable(focusRequester: FocusRequester, ok: Boolean) {
    if (!ok) return
    focusRequester.requestFocus()
}
