/*
 * Draws a model editor form in Compose: a name field, a base model picker, a system prompt field
 * with an optional AI rewrite, a creativity slider, a memory slider and Save, Update or Cancel
 * buttons. All mutable state lives in holders the caller creates and passes into the constructor,
 * and the form only reads and writes them. Because they are read during composition, any change
 * the caller or a handler makes redraws the form. Button and picker handlers pass these same
 * holders on to generateSystemPrompt, saveModel and resetModelForm, so what those functions do
 * reaches the screen through the shared state.
 */
package helium314.keyboard.settings.screens

import android.content.SharedPreferences
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.material3.TextFieldColors
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.nestedscroll.NestedScrollConnection
import androidx.compose.ui.input.nestedscroll.nestedScroll
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import helium314.keyboard.settings.dialogs.ListPickerDialog
import kotlinx.coroutines.CoroutineScope

// Form of the model wizard: name, base model, system prompt, creativity and memory settings
class ModelWizardFormContent(
    private val accentColor: Color,
    private val isNameValid: Boolean,
    private val textFieldColors: TextFieldColors,
    private val baseModels: SnapshotStateList<String>,
    private val customModels: SnapshotStateList<String>,
    private val scope: CoroutineScope,
    private val serverUrl: String,
    private val isEditing: MutableState<Boolean>,
    private val name: MutableState<String>,
    private val showBaseModelPicker: MutableState<Boolean>,
    private val baseModel: MutableState<String>,
    private val isGeneratingPrompt: MutableState<Boolean>,
    private val systemPrompt: MutableState<String>,
    private val showPromptModelPicker: MutableState<Boolean>,
    private val statusMessage: MutableState<String>,
    private val statusIsError: MutableState<Boolean>,
    private val creativity: MutableFloatState,
    private val contextStep: MutableIntState,
    private val prefs: SharedPreferences,
    private val isSaving: MutableState<Boolean>,
    private val isLoading: MutableState<Boolean>
) {
    /**
     * As an invoke operator, an instance is called like a composable function, for example form().
     * It must be called from inside composition, and it rebuilds the whole column from the current
     * holder values on each recomposition.
     */
    @Composable
    operator fun invoke() {
        Column {
            // Name
            Text(
                if (isEditing.value) "Update model" else "New model",
                modifier = Modifier.padding(bottom = 12.dp),
                color = accentColor,
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.titleMedium
            )
            // The name can only be typed in while creating; in edit mode the field is disabled.
            // isNameValid is fixed at construction, so the error text and red state follow the
            // caller's check and not the text being typed here.
            OutlinedTextField(
                value = name.value,
                onValueChange = { name.value = it },
                label = { Text("Name") },
                supportingText = if (!isNameValid) ({ Text("Invalid name") }) else null,
                isError = !isNameValid,
                singleLine = true,
                enabled = !isEditing.value,
                colors = textFieldColors,
                modifier = Modifier.fillMaxWidth()
            )

            // Base model picker
            OutlinedButton(
                onClick = { showBaseModelPicker.value = true },
                modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp),
                colors = brandOutlinedButtonColors(),
                shape = RoundedCornerShape(8.dp)
            ) { Text("Base model: ${baseModel.value}") }
            // The dialog needs both the flag and a non-empty list. If the flag is set while
            // baseModels is empty, nothing shows, and the dialog appears once the snapshot list
            // fills and triggers recomposition.
            if (showBaseModelPicker.value && baseModels.isNotEmpty()) {
                // Each model name is paired with itself, serving as both value and label. The
                // preselected entry is the pair matching the current baseModel, or null when that
                // name is not in the list.
                ListPickerDialog(
                    onDismissRequest = { showBaseModelPicker.value = false },
                    items = baseModels.map { it to it },
                    onItemSelected = { baseModel.value = it.first },
                    title = { Text("Base model") },
                    selectedItem = baseModels.map { it to it }.firstOrNull { it.first == baseModel.value },
                    getItemName = { it.second }
                )
            }

            // AI Prompt button and text field
            Row(
                Modifier.fillMaxWidth().padding(top = 8.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    "System prompt",
                    color = accentColor,
                    fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.bodyMedium
                )
                // While a prompt is being generated, a spinner replaces the AI Prompt button, so a
                // second request cannot be started from here until isGeneratingPrompt goes back to
                // false.
                if (isGeneratingPrompt.value) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        CircularProgressIndicator(modifier = Modifier.size(16.dp), color = accentColor, strokeWidth = 2.dp)
                        Text("Generating prompt...", style = MaterialTheme.typography.bodySmall, modifier = Modifier.padding(start = 8.dp), color = accentColor)
                    }
                } else {
                    // The button is enabled only when the prompt text is non-blank, since the
                    // rewrite needs a description to start from. Clicking it opens the model
                    // chooser and does not start generation yet.
                    OutlinedButton(
                        onClick = { showPromptModelPicker.value = true },
                        enabled = systemPrompt.value.isNotBlank(),
                        colors = brandOutlinedButtonColors(),
                        shape = RoundedCornerShape(8.dp)
                    ) { Text("AI Prompt") }
                }
            }
            Text(
                "Briefly describe what the model should do. Press 'AI Prompt' to automatically convert your description into a professional system prompt.",
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                modifier = Modifier.padding(bottom = 4.dp)
            )
            // --- Scrollable OutlinedTextField for System Prompt ---
            val consumeScroll = remember { ModelWizardConsumeScrollConnection() }
            // The field grows from 3 to 6 visible lines and scrolls after that. Scroll events
            // inside it go through the remembered connection first, and remember keeps the same
            // connection instance across recompositions.
            OutlinedTextField(
                value = systemPrompt.value,
                onValueChange = { systemPrompt.value = it },
                minLines = 3,
                maxLines = 6,
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(bottom = 8.dp)
                    .nestedScroll(consumeScroll),
                placeholder = { Text("Describe what the model should do") },
                colors = textFieldColors
            )

            // The prompt model chooser lists all models, not just base ones, and has no
            // preselected entry.
            if (showPromptModelPicker.value) {
                // Both snapshot lists are joined into a new plain list on every recomposition. A
                // name found in both lists shows up twice.
                val availableModels = baseModels + customModels
                // Choosing an entry hands the picked name, the server URL and the prompt, status
                // and progress holders to generateSystemPrompt. The picker flag is passed along
                // too, so closing the dialog after a selection is left to that call.
                ListPickerDialog(
                    onDismissRequest = { showPromptModelPicker.value = false },
                    items = availableModels.map { it to it },
                    onItemSelected = { model ->
                        generateSystemPrompt(
                            scope,
                            showPromptModelPicker,
                            isGeneratingPrompt,
                            serverUrl,
                            systemPrompt,
                            statusMessage,
                            statusIsError,
                            model.first
                        )
                    },
                    title = { Text("Choose model for prompt") },
                    getItemName = { it.second }
                )
            }

            // --- Creativity Slider ---
            Text(
                "Creativity: ${"%.1f".format(creativity.floatValue)}",
                modifier = Modifier.padding(top = 12.dp),
                color = accentColor,
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.bodyMedium
            )
            Text("Controls how predictable or varied the model's responses are. Lower values give more consistent results.", style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant, modifier = Modifier.padding(bottom = 4.dp))
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                Text("Precise", style = MaterialTheme.typography.bodySmall)
                // With range 0..1 and 9 inner steps, the thumb snaps to 11 positions: 0.0, 0.1, up
                // to 1.0. The "%.1f" label above therefore shows exactly the snapped value, for
                // example 0.3.
                Slider(
                    value = creativity.floatValue,
                    onValueChange = { creativity.floatValue = it },
                    valueRange = 0f..1f,
                    steps = 9,
                    modifier = Modifier.weight(1f).padding(horizontal = 8.dp),
                    colors = brandSliderColors()
                )
                Text("Creative", style = MaterialTheme.typography.bodySmall)
            }
            // --- Context Size Slider ---
            Text(
                "Memory: ${contextSteps[contextStep.intValue]} tokens",
                modifier = Modifier.padding(top = 8.dp),
                color = accentColor,
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.bodyMedium
            )
            Text("How much text the model can consider at once. Higher values use more resources but allow longer conversations.", style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant, modifier = Modifier.padding(bottom = 4.dp))
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                Text("Short", style = MaterialTheme.typography.bodySmall)
                // Range 0..4 with 3 inner steps gives 5 positions, 0 to 4, stored as an Int. The
                // Memory label uses this as an index into contextSteps, so that list must have at
                // least 5 entries or the label throws.
                Slider(
                    value = contextStep.intValue.toFloat(),
                    onValueChange = { contextStep.intValue = it.toInt() },
                    valueRange = 0f..4f,
                    steps = 3,
                    modifier = Modifier.weight(1f).padding(horizontal = 8.dp),
                    colors = brandSliderColors()
                )
                Text("Long", style = MaterialTheme.typography.bodySmall)
            }

            // ---- Action Buttons Row ----
            Row(
                Modifier.fillMaxWidth().padding(top = 12.dp), horizontalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                // Cancel appears only in edit mode. It hands every form field and the edit flag to
                // resetModelForm, which is where leaving edit mode and clearing the fields is
                // decided.
                if (isEditing.value) {
                    OutlinedButton(
                        onClick = {
                            resetModelForm(name, baseModel, systemPrompt, creativity, contextStep, isEditing)
                        },
                        shape = RoundedCornerShape(8.dp)
                    ) {
                        Text("Cancel")
                    }
                }

                // Save button
                val canSave = name.value.isNotBlank() && baseModel.value.isNotBlank() &&
                        (isNameValid && !isSaving.value)
                // Save is enabled only when the name and base model are non-blank, the name passed
                // the caller's check, and no save is in progress. Example: name "notes", base
                // model "llama", valid, not saving gives enabled; a name of only spaces gives
                // disabled. The click passes every holder, including prefs, both model lists and
                // isLoading, to saveModel.
                Button(
                    onClick = {
                        saveModel(
                            isNameValid,
                            scope,
                            name,
                            baseModel,
                            isSaving,
                            statusMessage,
                            serverUrl,
                            systemPrompt,
                            creativity,
                            contextStep,
                            isEditing,
                            statusIsError,
                            prefs,
                            isLoading,
                            baseModels,
                            customModels
                        )
                    },
                    enabled = canSave,
                    colors = brandButtonColors(),
                    shape = RoundedCornerShape(8.dp)
                ) {
                    // Saving takes priority in the label, so during an update the button reads
                    // "Saving..." and not "Update" until isSaving is cleared.
                    Text(if (isSaving.value) "Saving..." else if (isEditing.value) "Update" else "Save")
                }
            }
        }
    }
}
