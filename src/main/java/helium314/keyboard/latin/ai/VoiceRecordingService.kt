package helium314.keyboard.latin.ai

import android.app.Service
import android.content.Intent
import android.os.Handler
import android.os.IBinder
import android.os.Looper

/** The voice recording service; its actions (VOICE_STOP_SHARE, VOICE_STOP_MODE, ...) belong to the voice jobs. */
class VoiceRecordingService : Service() {
    val mainHandler = Handler(Looper.getMainLooper())
    override fun onBind(intent: Intent?): IBinder? = null
}
