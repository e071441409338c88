/*
 * Two starters reset the shared AiStreamBridge by clearing its text and error and setting
 * STREAMING, then register a cancel handle under the AI_CLIPBOARD toolbar key before any
 * background work begins. The clipboard starter also marks that key as processing on the IME and
 * runs AiClipboardStreamTask on a new plain thread. The preview starter launches streamPreview in
 * the caller's scope on the IO dispatcher. Both return Unit to fit the () -> Any type.
 */
package helium314.keyboard.latin.ai

import android.content.SharedPreferences
import helium314.keyboard.latin.LatinIME
import helium314.keyboard.latin.utils.ToolbarKey
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

internal class AiClipboardStartAiCall(
    private val ime: LatinIME,
    private val text: String,
    private val model: String,
    private val instruction: String,
    private val prefs: android.content.SharedPreferences,
) : () -> Any {
    override fun invoke(): Any {
        val tk = ToolbarKey.AI_CLIPBOARD
        AiStreamBridge.text.value = ""
        AiStreamBridge.errorMessage = null
        AiStreamBridge.state.value = AiStreamBridge.State.STREAMING
        ime.setAiProcessingForKey(true, tk)
        // The handle is taken before the worker starts and is passed into it.
        val handle = AiCancelRegistry.start(tk)
        Thread(AiClipboardStreamTask(text, model, instruction, prefs, handle, ime)).start()
        return Unit
    }
}

// Resets the stream state and streams the preview on the IO dispatcher.
internal class ProcessTextStartPreview(
    private val scope: CoroutineScope,
    private val text: String,
    private val item: ModelItem,
    private val model: String,
    private val prefs: SharedPreferences,
) : () -> Any {
    override fun invoke(): Any {
        AiStreamBridge.text.value = ""
        AiStreamBridge.errorMessage = null
        AiStreamBridge.state.value = AiStreamBridge.State.STREAMING
        val handle = AiCancelRegistry.start(ToolbarKey.AI_CLIPBOARD)
        scope.launch(Dispatchers.IO) { streamPreview(text, item, model, prefs, handle) }
        return Unit
    }
}
