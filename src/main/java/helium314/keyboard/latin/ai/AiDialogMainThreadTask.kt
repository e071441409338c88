/*
 * Applies results on the main thread once background work has finished, in four cases chosen by
 * taskId. The meaning of the four untyped slots is fixed by each case. Case 0 merges fetched
 * models into a list and raises a refresh flag. Cases 1 and 3 handle a transcription result. Case
 * 2 writes an AI reply into a text view unless the request was cancelled.
 */
package helium314.keyboard.latin.ai

import android.widget.TextView
import android.widget.Toast
import androidx.compose.runtime.MutableState
import helium314.keyboard.latin.ServerModelPredicate
import helium314.keyboard.latin.LatinIME

/** Results posted back to the main thread, selected by [taskId]. */
@Suppress("UNCHECKED_CAST")
class AiDialogMainThreadTask(
    val captured0: Any?,
    val captured1: Any?,
    val captured2: Any?,
    val captured3: Any?,
    val taskId: Int
) : Runnable {

    override fun run() {
        when (taskId) {
            0 -> {
                val models = captured0 as ArrayList<ModelItem>
                val collected = captured1 as ArrayList<ModelItem>
                val refreshTick = captured3 as BooleanArray
                // Entries matched by ServerModelPredicate(12) are removed. Then collected and the
                // third list are appended in that order, and refreshTick[0] is set last.
                models.removeAll(ServerModelPredicate(12) as (ModelItem) -> Boolean)
                models.addAll(collected)
                models.addAll(captured2 as Collection<ModelItem>)
                refreshTick[0] = true
            }
            1 -> {
                val instruction = captured0 as MutableState<String>
                val transcribed = captured1 as String
                val inputMethodService = captured2 as LatinIME
                val onTranscribed = captured3 as (String) -> Unit
                instruction.value = ""
                // The instruction is always cleared first. A result starting with [Whisper is
                // shown as a long toast and is not passed on. A blank result is dropped, and only
                // other text reaches onTranscribed.
                if (transcribed.startsWith("[Whisper")) {
                    Toast.makeText(inputMethodService, transcribed, Toast.LENGTH_LONG).show()
                } else if (!transcribed.isBlank()) {
                    onTranscribed(transcribed)
                }
            }
            2 -> {
                val cancel = captured0 as AiCancelRegistry.CancelHandle
                val tmpInput = captured1 as TextView
                val reply = captured2 as String
                val isExecuting = captured3 as MutableState<Boolean>
                // The cancel state is read before clear is called. isExecuting is reset even for a
                // cancelled request, but that request's reply is discarded.
                val cancelled = AiCancelRegistry.isCancelled(cancel)
                AiCancelRegistry.clear(cancel)
                isExecuting.value = false
                if (!cancelled) {
                    tmpInput.text = reply
                }
            }
            else -> {
                // Handled the same way as case 1, except that showSummary is cleared and the toast
                // uses the service as its context.
                val showSummary = captured0 as MutableState<String>
                val transcribed = captured1 as String
                val service = captured2 as VoiceRecordingService
                val onTranscribed = captured3 as (String) -> Unit
                showSummary.value = ""
                if (transcribed.startsWith("[Whisper")) {
                    Toast.makeText(service, transcribed, Toast.LENGTH_LONG).show()
                } else if (!transcribed.isBlank()) {
                    onTranscribed(transcribed)
                }
            }
        }
    }
}
