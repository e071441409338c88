package helium314.keyboard.latin.ai

import android.app.Service
import android.content.SharedPreferences
import android.net.Uri
import android.provider.Settings
import androidx.compose.runtime.MutableState
import android.content.Intent
import android.os.Handler
import android.os.IBinder
import android.os.Looper

/** The voice recording service; its actions (VOICE_STOP_SHARE, VOICE_STOP_MODE, ...) belong to the voice jobs. */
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
