/*
 * Applies one text update to a string state. Events 0 and 2 append text and keep the first 500
 * characters. Event 1 and any other value replace the state with a "Tool: " label.
 */
package helium314.keyboard.latin.ai

import androidx.compose.runtime.MutableState

class StateUpdateRunnable(private val event: Int, private val state: MutableState<String>, private val text: String) : Runnable {
    override fun run() {
        when (event) {
            0 -> {
                // For example, a 490-character value plus 20 new characters becomes 500
                // characters, and the last 10 new ones are dropped.
                state.value = (state.value + text).take(500)
            }
            1 -> {
                state.value = "Tool: " + text
            }
            2 -> {
                state.value = (state.value + text).take(500)
            }
            else -> {
                state.value = "Tool: " + text
            }
        }
    }
}
