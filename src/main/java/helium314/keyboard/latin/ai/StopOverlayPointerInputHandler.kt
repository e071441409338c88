/*
 * Compose gesture handler for the overlay's stop button. It writes the shared expanded flags and
 * sends stop intents to VoiceRecordingService. The forShare constructor flag decides both which
 * mode a long press records and which stop action a tap sends.
 */
package helium314.keyboard.latin.ai

import android.content.Intent
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

/**
 * Stop button of the recording overlay: a long press expands the menu, a tap collapses it
 * or, when collapsed, stops the recording (optionally sharing the result).
 */
internal class StopOverlayPointerInputHandler(
    private val expandedForShare: MutableState<Boolean>,
    private val expanded: MutableState<Boolean>,
    private val overlayService: VoiceRecordingService,
    private val service: VoiceRecordingService,
    private val forShare: Boolean,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        detectTapGestures(
            onLongPress = {
                expandedForShare.value = forShare
                expanded.value = true
            },
            onTap = {
                if (expanded.value) {
                    // A tap while the menu is open only closes it and does not stop recording.
                    expanded.value = false
                } else {
                    val intent = Intent(overlayService, VoiceRecordingService::class.java)
                    // The action string is the only thing that tells the service to share or just
                    // stop.
                    intent.action = if (forShare) "helium314.keyboard.VOICE_STOP_SHARE"
                    else "helium314.keyboard.VOICE_STOP"
                    service.startService(intent)
                }
            }
        )
    }
}
