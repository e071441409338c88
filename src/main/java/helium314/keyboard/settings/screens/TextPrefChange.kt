package helium314.keyboard.settings.screens

import android.content.SharedPreferences
import androidx.compose.runtime.MutableState

class TextPrefChange(
    private val prefs: SharedPreferences,
    private val state: MutableState<String>,
    private val classId: Int
) : Function1<String, Unit> {

    /**
     * Each classId writes a different preference key. The UI state is set first. The commit from
     * apply() is asynchronous.
     */
    override fun invoke(str: String) {
        when (classId) {
            0 -> {
                state.value = str
                val editor = prefs.edit()
                editor.putString("whisper_url", str)
                editor.apply()
            }

            1 -> {
                state.value = str
                val editor = prefs.edit()
                editor.putString("whisper_url_fallback", str)
                editor.apply()
            }

            else -> {
                state.value = str
                prefs.edit().putString("ai_lorebook", str).apply()
            }
        }
    }
}
