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

class VoiceRecordingService : Service() {
    val mainHandler = Handler(Looper.getMainLooper())

    override fun onBind(intent: Intent?): IBinder? = null

    fun openAppSettings() = startActivity(Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", packageName, null))
        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))

    companion object {
        fun `showExecuteOverlay$sendMessage`(history: List<*>, processing: MutableState<*>, done: MutableState<*>, status: MutableState<*>,
                                             result: MutableState<*>, service: VoiceRecordingService, prefs: SharedPreferences, text: String): Unit =
            throw UnsupportedOperationException("settings/voice branch: execute overlay")
    }
}

internal fun executeTransform(transcript: String, history: MutableList<Pair<String, String>>, processing: MutableState<Boolean>,
                              done: MutableState<Boolean>, status: MutableState<String>, result: MutableState<String>,
                              service: VoiceRecordingService, prefs: SharedPreferences): Unit =
    throw UnsupportedOperationException("settings/voice branch: execute overlay")

object McpRegistry {
    data class McpServer(val id: String, val name: String, val url: String, val token: String, val enabled: Boolean, val transport: String)

    fun listAllServers(prefs: SharedPreferences): List<McpServer> = throw UnsupportedOperationException("settings branch: MCP servers")
    fun saveAll(prefs: SharedPreferences, servers: List<McpServer>): Unit = throw UnsupportedOperationException("settings branch: MCP servers")
    fun invalidateCache() {}
}

class WhisperRecorder {
    fun stop(): File? = throw UnsupportedOperationException("settings/voice branch: Whisper recorder")
}

class ChatViewModel {
    var currentChatId: String? = null
}
