/*
 * Lists items in a Material 3 AlertDialog that has no confirm button, so a choice is made only by
 * tapping a row. The list is capped at 400dp and scrolls past that.
 */
package helium314.keyboard.settings.dialogs

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/** A list of items; tapping one selects it and closes the dialog. The selected item is shown in bold. */
@Composable
fun <T> ListPickerDialog(
    onDismissRequest: () -> Unit,
    items: List<T>,
    onItemSelected: (T) -> Unit,
    title: (@Composable () -> Unit)? = null,
    selectedItem: T? = null,
    getItemName: @Composable (T) -> String = { it.toString() },
) {
    AlertDialog(
        onDismissRequest = onDismissRequest,
        confirmButton = {},
        dismissButton = { TextButton(onClick = onDismissRequest) { Text("Cancel") } },
        title = title,
        text = {
            Column(Modifier.heightIn(max = 400.dp).verticalScroll(rememberScrollState())) {
                // Each row asks to dismiss first and then reports its item. The bold mark uses
                // equals against selectedItem, so every item equal to it is bold, and a null
                // selection bolds nothing unless the list holds null.
                items.forEach { item ->
                    Text(
                        getItemName(item),
                        modifier = Modifier.fillMaxWidth().clickable { onDismissRequest(); onItemSelected(item) }.padding(vertical = 12.dp),
                        fontWeight = if (item == selectedItem) FontWeight.Bold else null,
                        style = MaterialTheme.typography.bodyLarge,
                    )
                }
            }
        },
    )
}
