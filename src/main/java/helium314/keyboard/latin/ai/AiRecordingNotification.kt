/*
 * Turns speech recognizer error codes into short messages and shows them as short toasts, from
 * either the keyboard service or the recording service.
 */
package helium314.keyboard.latin.ai

import android.speech.SpeechRecognizer
import android.widget.Toast
import helium314.keyboard.latin.LatinIME

/** The speech recognizer's error toasts. */
object AiRecordingNotification {
    /**
     * Only network, audio and no-match errors get their own text. Any other code is shown with its
     * number, for example "Speech error (42)".
     */
    fun speechErrorMessage(error: Int) = when (error) {
        SpeechRecognizer.ERROR_NETWORK -> "Network error"
        SpeechRecognizer.ERROR_AUDIO -> "Audio recording error"
        SpeechRecognizer.ERROR_NO_MATCH -> "No speech detected"
        else -> "Speech error ($error)"
    }

    fun showSpeechErrorToast(ime: LatinIME, error: Int) = Toast.makeText(ime, speechErrorMessage(error), Toast.LENGTH_SHORT).show()
}

object AiProviders {
    /**
     * Uses the same mapping, so both toasts show the same text for a given code.
     */
    fun showSpeechError(service: VoiceRecordingService, error: Int) =
        Toast.makeText(service, AiRecordingNotification.speechErrorMessage(error), Toast.LENGTH_SHORT).show()
}
