/*
 * Saves text typed into a settings field: each call puts the text into the shared Compose state,
 * then writes it to one SharedPreferences key chosen by classId. Id 0 writes whisper_url, 1 writes
 * whisper_url_fallback, and any other id writes ai_lorebook.
 */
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
    override fun invoke(text: String) {
        when (classId) {
            0 -> {
                state.value = text
                val editor = prefs.edit()
                editor.putString("whisper_url", text)
                editor.apply()
            }

            1 -> {
                state.value = text
                val editor = prefs.edit()
                editor.putString("whisper_url_fallback", text)
                editor.apply()
            }

            else -> {
                // Every classId other than 0 or 1 lands here, so an unknown id still writes
                // ai_lorebook.
                state.value = text
                prefs.edit().putString("ai_lorebook", text).apply()
            }
        }
    }
}
