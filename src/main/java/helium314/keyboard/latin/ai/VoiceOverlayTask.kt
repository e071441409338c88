/*
 * A Runnable whose classId selects one overlay or toast step for VoiceRecordingService. The steps
 * are removing the execute overlay, showing the transcribing toast, removing the main overlay,
 * clearing the processing flag and the stop overlay, removing only the stop overlay, or removing
 * it and showing "No speech detected".
 */
package helium314.keyboard.latin.ai

import android.content.Context
import android.util.Log
import android.view.WindowManager
import android.widget.Toast

import helium314.keyboard.R

class VoiceOverlayTask : Runnable {
    override fun run() {
        when (this.classId) {
            0 -> {
                try {
                    // When there is no view, the method returns early, and the finally block still
                    // sets the field to null.
                    val view = service.executeOverlayView ?: return
                    val wm = service.getSystemService(Context.WINDOW_SERVICE) as WindowManager
                    try {
                        wm.removeView(view)
                    } catch (e: Exception) {
                        // removal failures are ignored
                    }
                } catch (e: Exception) {
                    Log.e("VoiceRecordingService", "Failed to remove execute overlay", e)
                } finally {
                    // The field is cleared on every path, including a failed removal, so later
                    // calls find no view to remove.
                    service.executeOverlayView = null
                }
            }
            1 -> {
                val toast = Toast.makeText(service, service.getString(R.string.voice_transcribing), Toast.LENGTH_SHORT)
                toast.show()
            }
            2 -> {
                try {
                    service.overlayView?.let { view ->
                        val wm = service.getSystemService(Context.WINDOW_SERVICE) as WindowManager
                        wm.removeView(view)
                    }
                } catch (e: Exception) {
                    Log.e("VoiceRecordingService", "Failed to remove overlay", e)
                }
                // The field is set to null even when removeView threw, so the view is not removed
                // a second time.
                service.overlayView = null
            }
            3 -> {
                // The processing flag is set to false before the stop overlay is removed.
                service.isProcessing.value = false
                service.removeStopOverlay()
            }
            4 -> {
                service.removeStopOverlay()
            }
            else -> {
                service.removeStopOverlay()
                val toast = Toast.makeText(service, "No speech detected", Toast.LENGTH_SHORT)
                toast.show()
            }
        }
    }

    constructor(service: VoiceRecordingService, classId: Int) {
        this.classId = classId
        this.service = service
    }

    private val service: VoiceRecordingService
    private val classId: Int
}
