/*
 * Renders one custom voice prompt as a full-width header that can expand into name and prompt
 * fields with Delete and Save buttons. Typing writes only into the caller's nameState and
 * promptState. Nothing is persisted here: that happens only when Save calls saveVoicePrompt or
 * Delete calls deleteVoicePrompt. Both receive items, index, preferences and customModes, so index
 * must point at this prompt's entry in items.
 */
package helium314.keyboard.settings.screens

import android.content.SharedPreferences
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/** Collapsible editor for a single custom voice prompt: a header row toggles the name and prompt fields. */
@Composable
internal fun VoicePromptEditor(
    nameState: MutableState<String>,
    promptState: MutableState<String>,
    expandedState: MutableState<Boolean>,
    textColor: Color,
    index: Int,
    items: List<String>,
    preferences: SharedPreferences,
    builtinModes: Int,
    customModes: MutableState<String>
) {
    Column {
        // Clicking anywhere on the row flips expandedState, which shows or hides everything below
        // it.
        Row(
            modifier = Modifier.fillMaxWidth().clickable { expandedState.value = !expandedState.value },
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The index is zero-based, so a blank name at index 0 shows as "Custom 1".
            Text(
                text = nameState.value.ifBlank { "Custom ${index + 1}" },
                color = textColor,
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.labelMedium
            )
            // The arrow glyph is picked from expandedState, so it changes on every toggle.
            Text(
                text = if (expandedState.value) "\u25b2" else "\u25bc",
                color = textColor,
                style = MaterialTheme.typography.labelMedium
            )
        }
        // Fields and buttons are composed only while expanded. Collapsing keeps unsaved edits
        // because the text lives in the caller's states, not in this composable.
        if (expandedState.value) {
            // singleLine keeps the name to a single line, so Enter cannot insert line breaks.
            OutlinedTextField(
                value = nameState.value,
                onValueChange = { nameState.value = it },
                modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
                textStyle = MaterialTheme.typography.bodySmall,
                label = { Text("Name") },
                singleLine = true
            )
            // heightIn lets the prompt field grow with its text between 80 and 200 dp, and it
            // starts at three lines.
            OutlinedTextField(
                value = promptState.value,
                onValueChange = { promptState.value = it },
                modifier = Modifier.fillMaxWidth().padding(top = 8.dp).heightIn(80.dp, 200.dp),
                textStyle = MaterialTheme.typography.bodySmall,
                label = { Text("Prompt") },
                minLines = 3
            )
            Row(
                modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // Delete receives builtinModes but not the name and prompt states, so any unsaved
                // edits play no part in the deletion.
                OutlinedButton(
                    onClick = { deleteVoicePrompt(items, index, preferences, builtinModes, customModes) },
                    shape = RoundedCornerShape(8.dp),
                    colors = ButtonDefaults.outlinedButtonColors(contentColor = MaterialTheme.colorScheme.error)
                ) {
                    Text("Delete")
                }
                // Save passes the current name and prompt states along with expandedState. It is
                // the only path here that hands the edited text to persistence.
                Button(
                    onClick = {
                        saveVoicePrompt(items, index, nameState, promptState, preferences, customModes, expandedState)
                    },
                    shape = RoundedCornerShape(8.dp),
                    colors = brandButtonColors()
                ) {
                    Text("Save")
                }
            }
        }
    }
}
