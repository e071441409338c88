/*
 * Takes speech-recognition callbacks for the execute overlay and passes the top transcript to
 * executeTransform, along with the shared chat history and Compose state holders. State writes and
 * follow-up work are posted to the service's main handler. isListening turns true on readiness and
 * false on either the result or the error path, and both of those paths destroy the recognizer.
 */
package helium314.keyboard.latin.ai

import android.content.SharedPreferences
import android.os.Bundle
import android.speech.RecognitionListener
import android.speech.SpeechRecognizer
import android.widget.Toast
import androidx.compose.runtime.MutableState

class ExecuteOverlayRecognitionListener(
    private val service: VoiceRecordingService,
    private val isListening: MutableState<Boolean>,
    private val recognizer: SpeechRecognizer,
    private val chatHistory: MutableList<Pair<String, String>>,
    private val isProcessing: MutableState<Boolean>,
    private val isDone: MutableState<Boolean>,
    private val statusText: MutableState<String>,
    private val resultText: MutableState<String>,
    private val prefs: SharedPreferences,
    private val overlayService: VoiceRecordingService
) : RecognitionListener {
    override fun onResults(results: Bundle?) {
        service.mainHandler.post { isListening.value = false }
        // Only the first hypothesis is used; a null bundle or an empty list becomes an empty
        // string.
        val transcript = results?.getStringArrayList(
            android.speech.SpeechRecognizer.RESULTS_RECOGNITION)?.firstOrNull() ?: ""
        // The recognizer is destroyed once the text has been pulled out, before any transform is
        // queued.
        recognizer.destroy()
        // A blank transcript ends quietly, with no toast and no transform.
        if (transcript.isNotBlank()) {
            service.mainHandler.post {
                executeTransform(transcript, chatHistory, isProcessing, isDone,
                    statusText, resultText, service, prefs)
            }
        }
    }
    override fun onError(error: Int) {
        service.mainHandler.post { isListening.value = false }
        recognizer.destroy()
        // ERROR_CLIENT is silent; any other error shows "Speech error: " followed by the numeric
        // code.
        if (error != android.speech.SpeechRecognizer.ERROR_CLIENT)
            service.mainHandler.post {
                Toast.makeText(overlayService, "Speech error: $error", Toast.LENGTH_SHORT).show()
            }
    }
    override fun onReadyForSpeech(params: Bundle?) {
        service.mainHandler.post { isListening.value = true }
    }
    override fun onBeginningOfSpeech() {}
    override fun onRmsChanged(rmsdB: Float) {}
    override fun onBufferReceived(buffer: ByteArray?) {}
    override fun onEndOfSpeech() {}
    override fun onPartialResults(partialResults: Bundle?) {}
    override fun onEvent(eventType: Int, params: Bundle?) {}
}
