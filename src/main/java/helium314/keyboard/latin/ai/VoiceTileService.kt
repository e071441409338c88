package helium314.keyboard.latin.ai

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Build
import android.service.quicksettings.Tile
import android.service.quicksettings.TileService
import androidx.annotation.RequiresApi

/** The quick settings tile of voice input: a tap starts VoiceRecordingService, or stops it while recording. */
@RequiresApi(24)
class VoiceTileService : TileService() {
    override fun onStartListening() {
        qsTile?.apply {
            state = if (VoiceRecordingService.isRecording.get()) Tile.STATE_ACTIVE else Tile.STATE_INACTIVE
            updateTile()
        }
    }

    override fun onClick() {
        startService(Intent(this, VoiceRecordingService::class.java)
            .setAction(if (VoiceRecordingService.isRecording.get()) "helium314.keyboard.VOICE_STOP" else null))
    }

    companion object {
        /** Asks the system to refresh the tile (onStartListening). */
        fun requestListeningState(context: Context) {
            if (Build.VERSION.SDK_INT >= 24) requestListeningState(context, ComponentName(context, VoiceTileService::class.java))
        }
    }
}
