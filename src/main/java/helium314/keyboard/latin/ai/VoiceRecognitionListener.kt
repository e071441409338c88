/*
 * Speech recognition callbacks that send their UI work through a main-thread handler chosen by
 * kind. With 0, the handler argument is itself a Handler and errors are shown through
 * AiRecordingNotification on the LatinIME. With any other value, the handler argument is a
 * VoiceRecordingService whose mainHandler is used, and errors go through AiProviders. Only
 * readiness, errors and final results do anything. Each of these three updates the shared
 * isListening state, and errors and results also destroy the recognizer and forward a non-blank
 * result or a non-client error.
 */
package helium314.keyboard.latin.ai

import android.app.Service
import android.os.Bundle
import android.os.Handler
import android.speech.RecognitionListener
import android.speech.SpeechRecognizer

import androidx.compose.runtime.MutableState

import helium314.keyboard.latin.LatinIME

/**
 * The handler and ime arguments must match kind, or the casts throw a ClassCastException.
 */
internal class VoiceRecognitionListener(
    private val handler: Any,
    private val isListening: MutableState<Boolean>,
    private val recognizer: SpeechRecognizer,
    private val onResult: (String) -> Unit,
    private val ime: Service,
    private val kind: Int,
) : RecognitionListener {
    override fun onReadyForSpeech(params: Bundle?) {
        when (kind) {
            // The value is posted rather than set, so it changes on the handler's looper.
            0 -> (handler as Handler).post { isListening.value = true }
            else -> (handler as VoiceRecordingService).mainHandler.post { isListening.value = true }
        }
    }
    /**
     * Intermediate speech events are ignored for both kinds.
     */
    override fun onBeginningOfSpeech() {
        when (kind) {
            0 -> {}
            else -> {}
        }
    }
    override fun onRmsChanged(rmsdB: Float) {
        when (kind) {
            0 -> {}
            else -> {}
        }
    }
    override fun onBufferReceived(buffer: ByteArray?) {
        when (kind) {
            0 -> {}
            else -> {}
        }
    }
    override fun onEndOfSpeech() {
        when (kind) {
            0 -> {}
            else -> {}
        }
    }
    override fun onError(error: Int) {
        when (kind) {
            0 -> {
                (handler as Handler).post { isListening.value = false }
                // The recognizer is destroyed on every error, so the next session needs a new
                // instance.
                recognizer.destroy()
                // ERROR_CLIENT ends listening without showing a message.
                if (error != SpeechRecognizer.ERROR_CLIENT) {
                    handler.post { AiRecordingNotification.showSpeechErrorToast(ime as LatinIME, error) }
                }
            }
            else -> {
                // For this kind, the service's mainHandler carries both the state change and the
                // error message.
                val mainHandler = (handler as VoiceRecordingService).mainHandler
                mainHandler.post { isListening.value = false }
                recognizer.destroy()
                if (error != SpeechRecognizer.ERROR_CLIENT) {
                    mainHandler.post {
                        AiProviders.showSpeechError(ime as VoiceRecordingService, error)
                    }
                }
            }
        }
    }
    override fun onResults(results: Bundle?) {
        when (kind) {
            0 -> {
                (handler as Handler).post { isListening.value = false }
                val matches = results?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)
                // Takes the top-ranked match, so ["hello world", "hello word"] gives "hello
                // world". A null bundle, a missing list or an empty list gives "", which the blank
                // check drops.
                val text = matches?.firstOrNull() ?: ""
                recognizer.destroy()
                // Posted to the same queue after the isListening update, so listening is already
                // false when the callback runs.
                if (text.isNotBlank()) handler.post(ResultCallbackRunnable(onResult, text))
            }
            else -> {
                val mainHandler = (handler as VoiceRecordingService).mainHandler
                mainHandler.post { isListening.value = false }
                val matches = results?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)
                val text = matches?.firstOrNull() ?: ""
                recognizer.destroy()
                // Same ordering as kind 0: isListening is cleared before the result callback runs.
                if (text.isNotBlank()) mainHandler.post(ResultCallbackRunnable(onResult, text))
            }
        }
    }
    /**
     * Partial results are not shown; only the final text from onResults is delivered.
     */
    override fun onPartialResults(partialResults: Bundle?) {
        when (kind) {
            0 -> {}
            else -> {}
        }
    }
    override fun onEvent(eventType: Int, params: Bundle?) {
        when (kind) {
            0 -> {}
            else -> {}
        }
    }
}
