/*
 * Finishes a failed AI request. It reads whether the handle was cancelled, clears the handle from
 * the registry and resets the boolean state to false. It shows an error toast only if the request
 * was not cancelled. Event 0 also turns off the processing flag for the AI clipboard toolbar key;
 * other events skip that step.
 */
package helium314.keyboard.latin.ai

import android.widget.Toast

import androidx.compose.runtime.MutableState

import helium314.keyboard.R
import helium314.keyboard.latin.LatinIME
import helium314.keyboard.latin.utils.ToolbarKey

class AiFailureRunnable(private val handle: AiCancelRegistry.CancelHandle, private val ime: LatinIME, private val e: Exception, private val state: MutableState<Boolean>, private val event: Int) : Runnable {
    override fun run() {
        when (event) {
            0 -> {
                // The cancelled flag is read before clear, so the decision about the toast
                // reflects the handle's state from before the registry entry is removed.
                val cancelled = AiCancelRegistry.isCancelled(handle)
                AiCancelRegistry.clear(handle)
                state.value = false
                ime.setAiProcessingForKey(false, ToolbarKey.AI_CLIPBOARD)
                if (!cancelled) {
                    Toast.makeText(ime, String.format(ime.getString(R.string.ai_error_prefix), e.message), Toast.LENGTH_SHORT).show()
                }
            }
            else -> {
                val cancelled = AiCancelRegistry.isCancelled(handle)
                AiCancelRegistry.clear(handle)
                state.value = false
                if (!cancelled) {
                    Toast.makeText(ime, String.format(ime.getString(R.string.ai_error_prefix), e.message), Toast.LENGTH_SHORT).show()
                }
            }
        }
    }
}
