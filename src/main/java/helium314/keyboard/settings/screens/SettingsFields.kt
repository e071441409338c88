package helium314.keyboard.settings.screens

import android.content.SharedPreferences
import androidx.compose.material3.TextFieldColors
import androidx.compose.runtime.Composer
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.input.KeyboardType

/** Compiled forms of settings members, called with the caller's composer. */
object SettingsFieldsKt {
    /**
     * EditablePrefField(prefs, prefKey, label, defaultHint, description, keyboardType, singleLine) with the call
     * site's composer; keyboardType comes as KeyboardType's Int value. `default` bits 4..6 select the defaults.
     */
    @Suppress("UNUSED_PARAMETER")
    fun EditablePrefField_C8P7m18(
        prefs: SharedPreferences, prefKey: String, label: String, defaultHint: String, description: String?, keyboardType: Int,
        singleLine: Boolean, composer: androidx.compose.runtime.Composer, changed: Int, default: Int,
    ) = helium314.keyboard.compat.androidx.compose.runtime.invokeComposable(composer) {
        val types = with(KeyboardType) { listOf(Text, Ascii, Number, Phone, Uri, Email, Password, NumberPassword, Decimal) }
        EditablePrefField(
            prefs, prefKey, label, defaultHint, if (default and 16 != 0) null else description,
            if (default and 32 != 0) KeyboardType.Text else types.first { it.hashCode() == keyboardType }, default and 64 == 0 && singleLine,
        )
    }

    /** [brandOutlinedTextFieldColors] with the colour packed in a Long. */
    fun brandOutlinedTextFieldColors_ek8zF_U(color: Long, composer: Composer): TextFieldColors =
        helium314.keyboard.compat.androidx.compose.runtime.invokeComposable(composer) { brandOutlinedTextFieldColors(Color(color.toULong())) }
}
