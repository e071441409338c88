/*
 * Sets a fixed status text and raises the error flag when Ollama or the Whisper server can't be
 * reached. Neither function suspends.
 */
package helium314.keyboard.settings.screens

suspend fun reportOllamaError(
    statusMessage: androidx.compose.runtime.MutableState<String>,
    statusIsError: androidx.compose.runtime.MutableState<Boolean>,
) {
    statusMessage.value = "Cannot connect to Ollama"
    statusIsError.value = true
}

suspend fun reportWhisperError(
    statusMessage: androidx.compose.runtime.MutableState<String>,
    statusIsError: androidx.compose.runtime.MutableState<Boolean>,
) {
    statusMessage.value = "Cannot connect to Whisper server"
    statusIsError.value = true
}
