package helium314.keyboard.latin

import android.app.Dialog
import android.content.Context
import androidx.compose.runtime.mutableStateOf
import helium314.keyboard.latin.ai.AiCancelRegistry
import helium314.keyboard.latin.ai.AiFailureRunnable
import helium314.keyboard.latin.ai.AiStreamBridge
import helium314.keyboard.latin.ai.ModelItem
import helium314.keyboard.latin.utils.ToolbarKey
import kotlin.jvm.internal.Ref

// Small app lambdas that the AI dialog code names (R8 filed several under LatinIME).

/** onProgress of the clipboard stream: the request has reached the model, the key shows busy. */
class `LatinIME$$ExternalSyntheticLambda5`(private val ime: LatinIME, private val id: Int) : (String) -> Unit {
    override fun invoke(model: String) {
        ime.mHandler.post { ime.setAiProcessingForKey(true, ToolbarKey.AI_CLIPBOARD) }
    }
}

/** A failed clipboard stream: the panel shows the error unless cancelled, then the usual failure handling. */
class `LatinIME$$ExternalSyntheticLambda6`(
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
class LatinIMETask(private val found: BooleanArray, private val id: Int, private val done: BooleanArray) : Runnable {
    override fun run() { found[0] = true; done[0] = true }
}

/** Predicate for models that come from a server list (Ollama or OpenAI-compatible), which a refresh replaces. */
class AppUpgradeFunction(private val id: Int) : (ModelItem) -> Boolean {
    override fun invoke(item: ModelItem) = item.modelValue.startsWith("ollama:") || item.modelValue.startsWith("openai:")
}

class AppUpgradeLambda1(private val id: Int) : (Any?) -> Boolean {
    override fun invoke(item: Any?) = item is ModelItem && AppUpgradeFunction(id)(item)
}

object LatinIMEExternalSyntheticApiModelOutline1 {
    /** The RECORD_AUDIO permission check. */
    @JvmStatic fun m(context: Context): Int = context.checkSelfPermission(android.Manifest.permission.RECORD_AUDIO)
}
