/*
 * Renders one of two settings widgets through a single Function2 entry point: the composer calls
 * invoke, which wraps the chosen UI in a composable lambda and runs it with the caller's composer
 * and change flags. classId 0 selects an outlined button whose click handler is built from both
 * states. Any other value shows two labelled text fields that open a number keyboard. Each field
 * reads its MutableState as a TextFieldValue, so when classId is not 0 both states must hold a
 * TextFieldValue.
 */
package helium314.keyboard.settings.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.TextFieldValue
import helium314.keyboard.R
import helium314.keyboard.settings.SearchScreenLambda1
import helium314.keyboard.settings.SearchScreenLambda27

class KeyCodeFieldsContent(
    private val firstState: MutableState<*>,
    private val secondState: MutableState<*>,
    private val classId: Int
) : Function2<Composer, Int, Unit> {

    /**
     * The lambda is rebuilt on every invoke, but classId is fixed at construction, so a given
     * instance always takes the same branch.
     */
    override fun invoke(composer: Composer, changed: Int) {
        val content: @Composable () -> Unit = {
            when (classId) {
                0 -> ActionButton()
                else -> CodeFields()
            }
        }
        // a composable lambda runs as a function of the composer and the change flags
        @Suppress("UNCHECKED_CAST")
        (content as (Composer, Int) -> Unit).invoke(composer, changed)
    }

    @Composable
    private fun ActionButton() {
        // remember has no keys, so the handler created on first composition is reused on every
        // later recomposition at this position.
        val onClick = remember { SearchScreenLambda1(firstState, secondState, 3) }
        OutlinedButton(
            onClick = onClick,
            colors = brandOutlinedButtonColors(),
            content = outlinedButtonContent
        )
    }

    @Composable
    private fun CodeFields() {
        Column {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Label and field each take weight 0.5f, so the row's width is split evenly
                // between them.
                Text(stringResource(R.string.key_code), Modifier.weight(0.5f))
                // The cast requires firstState to hold a TextFieldValue and throws
                // ClassCastException otherwise.
                val textFieldValue = firstState.value as TextFieldValue
                val keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number)
                val weight = Modifier.weight(0.5f)
                // Keyed on firstState, so a new handler is created only when a different state
                // object is passed. The second row mirrors this with secondState and the argument
                // 25.
                val onValueChange = remember(firstState) { SearchScreenLambda27(firstState, 24) }
                TextField(
                    value = textFieldValue,
                    onValueChange = onValueChange,
                    modifier = weight,
                    keyboardOptions = keyboardOptions
                )
            }
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(stringResource(R.string.long_press_code), Modifier.weight(0.5f))
                val textFieldValue2 = secondState.value as TextFieldValue
                val keyboardOptions2 = KeyboardOptions(keyboardType = KeyboardType.Number)
                val weight2 = Modifier.weight(0.5f)
                val onValueChange2 = remember(secondState) { SearchScreenLambda27(secondState, 25) }
                TextField(
                    value = textFieldValue2,
                    onValueChange = onValueChange2,
                    modifier = weight2,
                    keyboardOptions = keyboardOptions2
                )
            }
        }
    }
}
