package helium314.keyboard.latin.ai

import androidx.compose.runtime.MutableState

// One class serves several state updates; variant selects which value is set.
class TranscriptionStatusUpdate(
    private val status: MutableState<*>,
    private val variant: Int
) : Runnable {
    override fun run() {
        @Suppress("UNCHECKED_CAST")
        val state = status as MutableState<Any>
        // 0 and 5 set progress text, 1 and 6 empty it, 2, 3, 7 and 8 set false, all others true;
        // the state must accept that type.
        when (variant) {
            0, 5 -> state.value = "Transcribing..."
            1, 6 -> state.value = ""
            2, 3, 7, 8 -> state.value = false
            else -> state.value = true
        }
    }
}
