package helium314.keyboard.latin.ai

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update

/**
 * Singleton stream buffer that bridges the streaming AI request (background) and the
 * AI panel view (UI thread).
 *
 * The request appends tokens to [text] as they arrive; the panel observes [state].
 */
object AiStreamBridge {
    enum class State { IDLE, STREAMING, DONE, ERROR }

    val state: MutableStateFlow<State> = MutableStateFlow(State.IDLE)

    val text: MutableStateFlow<String> = MutableStateFlow("")

    @Volatile var errorMessage: String? = null

    /** A status line shown while the answer is prepared (e.g. a tool running). */
    val progress: MutableStateFlow<String> = MutableStateFlow("")

    fun updateProgress(text: String) { progress.value = text }

    /** Clears the buffered [text] and error and returns to IDLE. */
    fun reset() {
        // Text and error are cleared before state returns to IDLE, so an observer reacting to IDLE
        // reads an empty buffer.
        text.value = ""
        errorMessage = null
        state.value = State.IDLE
    }

    /**
     * Appends [chunk] to the buffer without changing [state].
     */
    fun append(chunk: String) {
        // Empty chunks return early and leave the buffer unchanged.
        if (chunk.isEmpty()) return
        // update retries on a concurrent reset, so a reset is never overwritten with old text.
        text.update { it + chunk }
        // Do NOT auto-transition to DONE here; callers set DONE or ERROR explicitly.
    }

    fun error(msg: String) {
        // The message is stored before ERROR is published, so a collector reacting to ERROR finds
        // it set; @Volatile makes it visible across threads.
        errorMessage = msg
        state.value = State.ERROR
    }

    /** Resets all state for a new generation. */
    fun cancel() {
        text.value = ""
        errorMessage = null
        state.value = State.IDLE
    }
}
