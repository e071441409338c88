package helium314.keyboard.settings

import android.content.SharedPreferences
import androidx.core.content.edit

/** Turns a setting on (8: the on-device ONNX model, onnx_enabled). */
class OnnxEnableAction(private val classId: Int, private val prefs: SharedPreferences) : () -> Unit {
    override fun invoke() {
        prefs.edit { putBoolean("onnx_enabled", true) }
    }
}
