package helium314.keyboard.settings.screens

import android.content.SharedPreferences
import androidx.compose.material3.TextFieldColors
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.input.KeyboardType

/** Compiled forms of settings members that the decompiled files call with their composer or state. */
object AboutScreenKt {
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

    // field labels and button labels of the preset card
    val `lambda$102274370`: Any get() = presetNameLabel
    val `_lambda$_274442759`: Any get() = presetPromptLabel
    val `lambda$1316588926`: Any get() = presetDeleteLabel
    val `lambda$139429500`: Any get() = presetSaveLabel

    // button labels of the ONNX section
    val `_lambda$_497145602`: Any get() = onnxEnableLabel
    val `lambda$1877440929`: Any get() = onnxPickLabel
    val `_lambda$_1380993226`: Any get() = onnxLoadLabel

    /** Setter of the section's `statusIsError` state. */
    fun `WhisperModelSection_RPmYEkk$lambda$12`(state: MutableState<Boolean>, value: Boolean) {
        state.value = value
    }
}
