/*
 * Builds the AI instruction and tools settings column: an editable instruction field with a dimmed
 * note, switches for the network and device tool categories, a tappable card naming the MCP model,
 * and the MCP servers section. The card reads ai_mcp_model during composition, and the picker
 * dialog it opens writes the chosen id back under that same key, with an empty string standing for
 * the main model.
 */
package helium314.keyboard.settings.screens

import android.content.SharedPreferences

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composer
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.core.content.edit

import helium314.keyboard.R
import helium314.keyboard.compat.androidx.compose.runtime.invokeComposable
import helium314.keyboard.settings.dialogs.ListPickerDialog
import helium314.keyboard.settings.preferences.SwitchPreference

class InstructionAndToolsContent(
    private val preferences: SharedPreferences,
    private val mainModel: Pair<String, String>,
    private val availableModels: List<Pair<String, String>>,
    private val accentColor: Color
) : Function3<AnimatedVisibilityScope, Composer, Int, Unit> {
    /**
     * Runs the whole column body through invokeComposable with the composer passed in.
     */
    override fun invoke(scope: AnimatedVisibilityScope, composer: Composer, changed: Int) = invokeComposable(composer) {
        Column {
            // === Instruction ===
            EditablePrefField(
                preferences,
                prefKey = "ai_instruction",
                label = stringResource(R.string.ai_instruction_label),
                defaultHint = "Tap to set the AI instruction…",
                description = "This instruction only applies to base models. Custom models created via Ollama Model Wizard use their built-in prompt instead.",
            )
            // The note uses the surface text colour at half opacity so it reads as secondary to
            // the field above.
            val color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.5f)
            Text(
                "This instruction only applies to base models. Custom models created via Ollama Model Wizard use their built-in prompt instead.",
                style = MaterialTheme.typography.bodySmall,
                color = color,
                modifier = Modifier.padding(horizontal = 16.dp)
            )
            // === Tool categories ===
            SwitchPreference("Internet tools", key = "ai_allow_network_tools", defaultValue = false, description = "Web search, links, and weather")
            SwitchPreference("Device actions", key = "ai_allow_actions", defaultValue = false, description = "Timers, apps, calendar, calls, and more")
            // MCP Model Picker
            val selectedModel = preferences.getString("ai_mcp_model", "").orEmpty()
            // An empty stored value means "use the main model", so the label names mainModel.first. A
            // stored id that is not among availableModels is shown as the raw id.
            val label = if (selectedModel == "") {
                "Default (${mainModel.first})"
            } else {
                // Models are matched by their second element, the stored id, and shown by their
                // first; for example a stored "m1" with an entry ("Model One", "m1") shows Model
                // One.
                val found = availableModels.firstOrNull { it.second == selectedModel }
                found?.first ?: selectedModel
            }

            // Kept with remember so the open state survives recompositions; it starts closed each
            // time this content enters composition.
            var showDialog by remember { mutableStateOf(false) }
            BrandCard(null) {
                // clickable comes before padding, so the padded area is part of the tap target.
                Column(Modifier.fillMaxWidth().clickable { showDialog = true }.padding(16.dp)) {
                    Text("MCP Model")
                    Text(label, color = accentColor)
                }
            }
            if (showDialog) {
                // The default entry carries an empty id, so picking it stores the same empty value
                // that the label shows as Default.
                val mcpModels = buildList {
                    add("Default (use main model)" to "")
                    addAll(availableModels)
                }
                // An empty stored value matches the default entry; a stored id absent from the
                // list gives null, so the dialog gets no selected item.
                val selectedMcp = mcpModels.firstOrNull { it.second == selectedModel }
                ListPickerDialog(
                    onDismissRequest = { showDialog = false },
                    items = mcpModels,
                    onItemSelected = { preferences.edit { putString("ai_mcp_model", it.second) } },
                    title = { Text("MCP Model") },
                    selectedItem = selectedMcp,
                    getItemName = { it.first }
                )
            }
            McpServersSection(preferences, accentColor)
        }
    }
}
