package helium314.keyboard.latin

import android.app.Dialog
import androidx.compose.runtime.mutableStateOf
import helium314.keyboard.latin.ai.AiCancelRegistry
import helium314.keyboard.latin.ai.AiFailureRunnable
import helium314.keyboard.latin.ai.AiStreamBridge
import helium314.keyboard.latin.ai.ModelItem
import helium314.keyboard.latin.utils.ToolbarKey
import kotlin.jvm.internal.Ref

// Small app lambdas that the AI dialog code names.

/** onProgress of the clipboard stream: the request has reached the model, the key shows busy. */
class ClipboardProgressCallback(private val ime: LatinIME, private val id: Int) : (String) -> Unit {
    override fun invoke(model: String) {
        ime.mHandler.post { ime.setAiProcessingForKey(true, ToolbarKey.AI_CLIPBOARD) }
    }
}

/** A failed clipboard stream: the panel shows the error unless cancelled, then the usual failure handling. */
class ClipboardFailureRunnable(
    private val handle: AiCancelRegistry.CancelHandle, private val e: Exception, private val ime: LatinIME,
) : Runnable {
    override fun run() {
        if (!AiCancelRegistry.isCancelled(handle)) AiStreamBridge.error(e.message ?: e.toString())
        AiFailureRunnable(handle, ime, e, mutableStateOf(false), 0).run()
    }
}

/** Dismisses the dialog held in the ref. */
class DismissClickAction(private val dialogRef: Ref.ObjectRef<*>) : () -> Unit {
    override fun invoke() { (dialogRef.element as? Dialog)?.dismiss() }
}

/** Model loading that has nothing to load (filter "cloud"): both flags say loaded. */
class ModelsLoadedTask(private val found: BooleanArray, private val id: Int, private val done: BooleanArray) : Runnable {
    override fun run() { found[0] = true; done[0] = true }
}

/** Predicate for models that come from a server list (Ollama or OpenAI-compatible), which a refresh replaces. */
class ServerModelPredicate(private val id: Int) : (ModelItem) -> Boolean {
    override fun invoke(item: ModelItem) = item.modelValue.startsWith("ollama:") || item.modelValue.startsWith("openai:")
}

class ServerModelEntryPredicate(private val id: Int) : (Any?) -> Boolean {
    override fun invoke(item: Any?) = item is ModelItem && ServerModelPredicate(id)(item)
}
