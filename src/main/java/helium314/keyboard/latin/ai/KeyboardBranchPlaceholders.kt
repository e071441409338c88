package helium314.keyboard.latin.ai

import android.app.Service
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.provider.Settings
import androidx.compose.runtime.MutableState
import java.io.File

/*
 * PLACEHOLDERS for the merge: the voice service, Whisper recorder and MCP registry belong to the
 * settings/voice branch, the chat view model to the chat branch. The keyboard jobs don't start them; they hold only what the keyboard bucket files name so
 * that those compile. Delete this file when the settings/voice branch's classes are merged.
 */

internal fun executeTransform(transcript: String, history: MutableList<Pair<String, String>>, processing: MutableState<Boolean>,
                              done: MutableState<Boolean>, status: MutableState<String>, result: MutableState<String>,
                              service: VoiceRecordingService, prefs: SharedPreferences): Unit =
    throw UnsupportedOperationException("settings/voice branch: execute overlay")

class WhisperRecorder {
    fun stop(): File? = throw UnsupportedOperationException("settings/voice branch: Whisper recorder")
}
