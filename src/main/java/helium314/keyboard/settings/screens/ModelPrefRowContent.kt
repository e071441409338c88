/*
 * Renders one model preference as a column of three lines: a bold label in the given color, the
 * current model name as a full-width tappable line, and a dimmed summary. The field number picks
 * which label and summary appear, and the layout is the same in every branch. Tapping the name
 * only raises the shared showPicker flag, so opening and closing the picker is left to the code
 * that owns that state.
 */
package helium314.keyboard.settings.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import helium314.keyboard.R

/**
 * Only model.first is read; its second value is never used here. This class only ever sets
 * showPicker to true, never back to false.
 */
class ModelPrefRowContent(
    val color: Color,
    val model: Pair<String, *>,
    val showPicker: MutableState<Boolean>,
    val field: Int,
) {

    // Model row: 0 = model filter, 1 = conversation model, otherwise inline model
    @Composable
    operator fun invoke() {
        when (field) {
            0 -> {
                Column {
                    // The label uses the caller's color in bold. The summary below uses onSurface
                    // at half opacity, so it reads as secondary text.
                    Text(
                        text = stringResource(R.string.ai_model_filter),
                        color = color,
                        fontWeight = FontWeight.Bold,
                        style = MaterialTheme.typography.labelMedium,
                    )
                    // clickable comes before padding, so the 8 dp vertical padding lies inside the
                    // touch area and enlarges the tap target.
                    Text(
                        text = model.first,
                        modifier = Modifier
                            .fillMaxWidth()
                            .clickable { showPicker.value = true }
                            .padding(vertical = 8.dp),
                        style = MaterialTheme.typography.bodyLarge,
                    )
                    // This summary is a literal string, while the other two branches load their
                    // summaries from string resources.
                    Text(
                        text = "Choose which models appear in the picker",
                        color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.5f),
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }
            1 -> {
                Column {
                    // The label is styled as in the other branches, so rows for different fields
                    // line up when stacked.
                    Text(
                        text = stringResource(R.string.ai_conversation_model),
                        color = color,
                        fontWeight = FontWeight.Bold,
                        style = MaterialTheme.typography.labelMedium,
                    )
                    // This is the same tappable line as in the filter row. Tapping the
                    // conversation model name sets showPicker, even if it is already true, which
                    // causes no further change.
                    Text(
                        text = model.first,
                        modifier = Modifier
                            .fillMaxWidth()
                            .clickable { showPicker.value = true }
                            .padding(vertical = 8.dp),
                        style = MaterialTheme.typography.bodyLarge,
                    )
                    Text(
                        text = stringResource(R.string.ai_conversation_model_summary),
                        color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.5f),
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }
            else -> {
                // Every field other than 0 and 1, negative values included, shows the
                // inline model row.
                Column {
                    Text(
                        text = stringResource(R.string.ai_inline_model),
                        color = color,
                        fontWeight = FontWeight.Bold,
                        style = MaterialTheme.typography.labelMedium,
                    )
                    // The text shows model.first directly with no fallback, so the row displays
                    // whatever string the pair holds.
                    Text(
                        text = model.first,
                        modifier = Modifier
                            .fillMaxWidth()
                            .clickable { showPicker.value = true }
                            .padding(vertical = 8.dp),
                        style = MaterialTheme.typography.bodyLarge,
                    )
                    Text(
                        text = stringResource(R.string.ai_inline_model_summary),
                        color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.5f),
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }
        }
    }
}
