/*
 * Handles the recognizer outcome for a VoiceRecordingService recording. Both outcomes clear the
 * shared isRecording flag, ask VoiceTileService to refresh, and release the recognizer through the
 * service. A non-blank transcript is stored and signalled with sttReady and a short vibration, and
 * the service keeps running. A blank transcript or an error removes the stop overlay and stops the
 * service.
 */
package helium314.keyboard.latin.ai

import android.os.Bundle
import android.speech.RecognitionListener
import android.speech.SpeechRecognizer
import android.widget.Toast

class GoogleSttRecognitionListener(
    private val service: VoiceRecordingService,
    private val context: VoiceRecordingService
) : RecognitionListener {

    override fun onBeginningOfSpeech() {}
    override fun onBufferReceived(buffer: ByteArray?) {}
    override fun onEndOfSpeech() {}
    override fun onEvent(eventType: Int, params: Bundle?) {}
    override fun onPartialResults(partialResults: Bundle?) {}
    override fun onReadyForSpeech(params: Bundle?) {}
    override fun onRmsChanged(rmsdB: Float) {}

    override fun onResults(results: Bundle?) {
        VoiceRecordingService.isRecording.set(false)
        VoiceTileService.requestListeningState(context)
        val transcript = results?.getStringArrayList(
            SpeechRecognizer.RESULTS_RECOGNITION)?.firstOrNull() ?: ""
        // The recognizer is released before branching, so neither the empty path nor the success
        // path leaves it alive.
        service.cleanupSpeechRecognizer()
        if (transcript.isBlank()) {
            Toast.makeText(context, "No speech detected", Toast.LENGTH_SHORT).show()
            service.removeStopOverlay()
            service.stopSelf()
        } else {
            // The text is stored before sttReady turns true, so it is already in place when the
            // flag changes.
            service.pendingTranscript = transcript
            service.sttReady.value = true
            service.vibrate(50L)
        }
    }

    override fun onError(error: Int) {
        VoiceRecordingService.isRecording.set(false)
        service.removeStopOverlay()
        VoiceTileService.requestListeningState(context)
        // ERROR_CLIENT gets no toast; three codes get readable messages, and all others show the
        // raw code.
        if (error != SpeechRecognizer.ERROR_CLIENT) {
            val msg = when (error) {
                SpeechRecognizer.ERROR_NETWORK -> "Network error"
                SpeechRecognizer.ERROR_AUDIO   -> "Audio recording error"
                SpeechRecognizer.ERROR_NO_MATCH -> "No speech detected"
                else -> "Speech error ($error)"
            }
            Toast.makeText(context, msg, Toast.LENGTH_SHORT).show()
        }
        service.cleanupSpeechRecognizer()
        service.stopSelf()
    }
}
