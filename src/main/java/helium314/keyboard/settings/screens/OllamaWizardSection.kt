/*
 * Builds the Ollama part of the settings screen as one column. From top to bottom it holds a
 * gradient banner that runs onClick, a card with the wizard controls, an optional model picker
 * dialog, the ONNX section and the model presets. The expanded and showPicker flags are created
 * here and handed to the card, so a tap inside the card can open the picker drawn further down. A
 * pick is written through saveLocalModelSelection, while the highlighted model comes from the
 * constructor's selectedModel. The presets get one combined list of Ollama, OpenAI-compatible and
 * cloud models.
 */
package helium314.keyboard.settings.screens

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import helium314.keyboard.latin.ai.AiServiceSync
import helium314.keyboard.settings.dialogs.ListPickerDialog

class OllamaWizardSection(
    private val onClick: () -> Unit,
    private val localModels: List<Pair<String, String>>,
    private val preferences: android.content.SharedPreferences,
    private val context: android.content.Context,
    private val scope: kotlinx.coroutines.CoroutineScope,
    private val color: Color,
    private val ollamaModels: List<String>,
    private val openAiModels: List<String>,
    private val selectedModel: String,
    private val onModelSelected: (String) -> Unit,
    private val status: ConnectionStatus,
) {
    @Composable
    fun AnimatedVisibilityScope.Content() {
        // Both flags are remembered per composition, so they reset to false whenever this section
        // leaves composition.
        val expanded = remember { mutableStateOf(false) }
        val showPicker = remember { mutableStateOf(false) }

        Column(
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // Modifier order matters here. The outer padding keeps the margin outside the clip and
            // gradient, and the inner 16.dp padding lies inside the clickable area, so taps there
            // also run onClick.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 12.dp, vertical = 4.dp)
                    .clip(RoundedCornerShape(12.dp))
                    .background(BrandGradient)
                    .clickable(onClick = onClick)
                    .padding(16.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Column {
                    Text("Ollama Model Wizard", color = Color.White, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
                    Text("Pull, create, and manage Ollama models", color = Color.White.copy(alpha = 0.8f), style = MaterialTheme.typography.bodySmall)
                }
                Text(">>", color = Color.White, fontWeight = FontWeight.Bold)
            }

            BrandCard(null) {
                WizardCardContent(
                    expanded = expanded,
                    preferences = preferences,
                    color = color,
                    models = localModels,
                    selectedModel = selectedModel,
                    onModelSelected = onModelSelected,
                    scope = scope,
                    openAiModels = openAiModels,
                    status = status,
                    showPicker = showPicker,
                )
            }

            if (showPicker.value) {
                // Items are (display name, stored id) pairs. Names come from first, the
                // highlighted entry is found by matching second against selectedModel, and the
                // picked pair is saved to preferences.
                ListPickerDialog(
                    onDismissRequest = { showPicker.value = false },
                    items = localModels,
                    onItemSelected = { saveLocalModelSelection(preferences, it) },
                    selectedItem = localModels.find { it.second == selectedModel },
                    title = { Text("Select Ollama Model") },
                    getItemName = { it.first },
                )
            }

            // The ONNX section gets only preferences, context, scope and colour, so it does not
            // depend on the model lists.
            OnnxSection(preferences, context, scope, color)

            // Keyed on copies of the lists, so any change of their entries rebuilds the result.
            val allModels = remember(ollamaModels.toList(), openAiModels.toList()) {
                val combined = ArrayList<Pair<String, String>>()
                // Each id gets its backend prefix, so Ollama model "llama3" becomes ("llama3",
                // "ollama:llama3") and OpenAI-compatible ones get "openai:".
                for (model in ollamaModels) combined.add(model to "ollama:$model")
                for (model in openAiModels) combined.add(model to "openai:$model")
                // Cloud pairs are appended last as given, and names repeated across sources stay
                // as separate entries.
                combined.addAll(AiServiceSync.CLOUD_MODELS)
                combined
            }
            // The presets see the list in source order: Ollama models, then OpenAI-compatible
            // ones, then cloud models.
            ModelPresetsSection(preferences, color, allModels)
        }
    }
}
