package helium314.keyboard.settings.screens

import androidx.compose.runtime.MutableState

/** A text field's change handler: stores the typed text (8: a preset's name, 9: its prompt). */
class TextFieldChange(private val state: MutableState<String>, private val classId: Int) : (String) -> Unit {
    override fun invoke(text: String) {
        state.value = text
    }
}
