/*
 * Renders the default local model field as a column: a bold label, the chosen model's name and a
 * dim caption. Tapping the name opens nothing here. It only sets the shared showPicker flag, so
 * the owner of that state must draw the picker and clear the flag.
 */
package helium314.keyboard.settings.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

class LocalModelSelector(
    private val color: Color,
    private val models: List<Pair<String, String>>,
    private val hasSelection: Boolean,
    private val selectedModel: String,
    private val showPicker: MutableState<Boolean>,
) {
    @Composable
    fun Content() {
        Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            Text("Default model", color = color, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.labelMedium)
            val selectedName = if (hasSelection) {
                // Models are (display name, stored id) pairs, looked up by id. If no pair matches,
                // the id is shown with everything up to "ollama:" removed, so "ollama:llama3"
                // shows as "llama3". An id without that prefix, such as "openai:gpt", is shown
                // unchanged.
                models.find { it.second == selectedModel }?.first ?: selectedModel.substringAfter("ollama:")
            } else "(select a local model)"
            Text(
                selectedName,
                modifier = Modifier.fillMaxWidth().clickable { showPicker.value = true }.padding(vertical = 8.dp),
                style = MaterialTheme.typography.bodyLarge,
            )
            Text("Selected local model", color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.5f), style = MaterialTheme.typography.bodySmall)
        }
    }
}
