/*
 * Passes the field's current text to onSubmit, or only the part inside selection when useSelection
 * is true.
 */
package helium314.keyboard.latin.ai

import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue

class SubmitFieldTextAction(private val useSelection: Boolean, private val selection: TextRange, private val onSubmit: (String) -> Unit, private val state: MutableState<TextFieldValue>) : () -> Unit {
    override fun invoke() {
        val annotatedString = state.value.annotatedString
        val text = if (useSelection) {
            // Using min and max means a reversed range such as TextRange(5, 2) still extracts
            // characters 2 to 5. A range beyond the text length throws
            // StringIndexOutOfBoundsException.
            annotatedString.text.substring(selection.min, selection.max)
        } else {
            annotatedString.text
        }
        onSubmit(text)
    }
}
