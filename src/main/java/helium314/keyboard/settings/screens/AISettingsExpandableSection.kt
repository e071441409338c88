/*
 * Shows one collapsible editor for a single string preference, keyed by prefKeys[index] and titled
 * by labels[index]. The caller owns the two MutableState values, so edits and the open or closed
 * state survive this composable and can be shared with other UI. Tapping the header row flips
 * expanded, and when expanded is true a text field bound to inputText appears with Save and an
 * optional Reset. Typing changes only inputText; SharedPreferences is written only when Save puts
 * the text or Reset removes the key. The stored value is never read here, so the caller must seed
 * inputText.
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
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * labels and prefKeys are read at the same index, so index must be valid in both arrays.
 * prefKeys[index] is the preference key.
 */
@Composable
fun AISettingsExpandableSection(
    inputText: MutableState<String>,
    expanded: MutableState<Boolean>,
    labels: Array<String>,
    index: Int,
    textColor: Color,
    showReset: Boolean,
    prefKeys: Array<String>,
    preferences: SharedPreferences
) {
    // The header row is always drawn, while the editor block below depends on expanded.value, so
    // toggling it recomposes only that branch.
    Column(
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
        content = {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable(onClick = remember { { expanded.value = !expanded.value } }),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
                content = {
                    Text(
                        text = labels[index],
                        color = textColor,
                        fontWeight = FontWeight.Bold,
                        style = MaterialTheme.typography.labelMedium
                    )
                    Text(
                        text = if (expanded.value) "▲" else "▼",
                        color = textColor,
                        style = MaterialTheme.typography.labelMedium
                    )
                }
            )
            if (expanded.value) {
                // Edits go into inputText alone, so leaving without Save keeps the typed text in
                // the caller's state but not in preferences; the field grows from 80 dp up to 200
                // dp.
                OutlinedTextField(
                    value = inputText.value,
                    onValueChange = remember(inputText) {
                        { newValue: String -> inputText.value = newValue }
                    },
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(top = 8.dp)
                        .heightIn(min = 80.dp, max = 200.dp),
                    textStyle = MaterialTheme.typography.bodySmall,
                    minLines = 3
                )
                // Save is always shown; Reset appears only when showReset is true.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(top = 8.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top,
                    content = {
                        if (showReset) {
                            val colors = brandOutlinedButtonColors()
                            // Uses the same 8 dp corner radius as the Save button, so both buttons
                            // match.
                            val shape = RoundedCornerShape(8.dp)
                            // The key list lets a new state object, prefKeys array, index or
                            // preferences instance get a fresh lambda instead of writing to the
                            // old ones.
                            val onClick = remember(inputText, prefKeys, index, preferences) {
                                {
                                    // drop the stored value for this entry
                                    preferences.edit().remove(prefKeys[index]).apply()
                                    // Clearing the field after removing the key keeps the shown
                                    // text in step with the now empty entry; expanded is left
                                    // unchanged, so the editor stays open.
                                    inputText.value = ""
                                }
                            }
                            // Declared before Save, so Reset sits on the left with 8 dp of spacing
                            // between the two buttons.
                            OutlinedButton(
                                onClick = onClick,
                                shape = shape,
                                colors = colors,
                                content = { Text("Reset") }
                            )
                        }
                        val colors = brandButtonColors()
                        val shape = RoundedCornerShape(8.dp)
                        val onClick = remember(inputText, prefKeys, index, preferences) {
                            {
                                // store the edited value and collapse the section
                                preferences.edit().putString(prefKeys[index], inputText.value).apply()
                                // Collapsing hides the field and buttons but leaves inputText as
                                // it is, so reopening shows the saved text; apply() writes to disk
                                // asynchronously, so the edit is visible in preferences at once
                                // but may not yet be on disk.
                                expanded.value = false
                            }
                        }
                        Button(
                            onClick = onClick,
                            shape = shape,
                            colors = colors,
                            content = { Text("Save") }
                        )
                    }
                )
            }
        }
    )
}
