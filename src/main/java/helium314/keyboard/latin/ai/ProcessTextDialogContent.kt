/*
 * Shows a full-screen backdrop with a centred card. The card holds the selected text, the current
 * model with a row that opens the picker, an instruction field, and Cancel and Run buttons.
 * Tapping the backdrop or Cancel calls onDismiss. Run passes the models, the selection, the
 * instruction, the text and the `result` holder to launchSaveTask on the given scope. When the
 * chosen model is a custom preset, the instruction field is turned off and a preset hint appears,
 * and Run needs no instruction.
 */
package helium314.keyboard.latin.ai

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import helium314.keyboard.R
import helium314.keyboard.settings.screens.BrandHeader
import helium314.keyboard.settings.screens.brandButtonColors
import kotlinx.coroutines.CoroutineScope

@Composable
fun ProcessTextDialogContent(
    onDismiss: () -> Unit,
    models: SnapshotStateList<ModelItem>,
    context: Context,
    text: String,
    selectedIndex: MutableIntState,
    pickerDisabled: MutableState<Boolean>,
    showDialog: MutableState<Boolean>,
    isCustom: MutableState<Boolean>,
    instruction: MutableState<String>,
    scope: CoroutineScope,
    preferences: SharedPreferences,
    result: MutableState<String?>,
) {
    val cardShape = RoundedCornerShape(16.dp)
    // Any tap on the backdrop dismisses the dialog. indication = null means it shows no ripple.
    Box(
        modifier = Modifier.fillMaxSize().clickable(interactionSource = remember { MutableInteractionSource() }, indication = null) { onDismiss() },
        contentAlignment = Alignment.Center,
    ) {
        Surface(
            // taps on the card are consumed so they don't reach the dismissing backdrop
            modifier = Modifier.fillMaxWidth().padding(24.dp).clickable(interactionSource = remember { MutableInteractionSource() }, indication = null) { },
            shape = cardShape,
            color = MaterialTheme.colorScheme.surface,
            tonalElevation = 6.dp,
        ) {
            Column(modifier = Modifier.fillMaxWidth()) {
                BrandHeader(stringResource(R.string.ai_clipboard_title))
                Column(modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp)) {
                    SectionLabel(stringResource(R.string.process_text_selected))
                    // The text box's height is capped at 120dp.
                    Surface(modifier = Modifier.fillMaxWidth().heightIn(max = 120.dp), shape = RoundedCornerShape(8.dp), color = MaterialTheme.colorScheme.surfaceContainerHigh) { Text(text) }
                    Spacer(Modifier.height(12.dp))
                    // The index is read once and checked against the list size. It can be -1 or
                    // past the end: 5 with only 3 models shows "..." instead of crashing.
                    val si = selectedIndex.intValue; val sl = models.size
                    val name = if (si >= 0 && si < sl) models[si].displayName else "..."
                    // The row is enabled only while pickerDisabled is false. Tapping it only sets
                    // `showDialog`, and the picker itself is shown elsewhere.
                    ModelPickerRow(name, !pickerDisabled.value) { showDialog.value = true }
                    // The hint appears only for presets, where the preset supplies the
                    // instruction.
                    if (isCustom.value) CustomPresetHint()
                    Spacer(Modifier.height(8.dp))
                    SectionLabel(stringResource(R.string.process_text_instruction_hint))
                    // For a preset the field is both disabled and read-only, so its text cannot be
                    // changed.
                    OutlinedTextField(value = instruction.value, onValueChange = { instruction.value = it }, modifier = Modifier.fillMaxWidth().heightIn(min = 80.dp, max = 120.dp), enabled = !isCustom.value, readOnly = isCustom.value, maxLines = 4)
                    Spacer(Modifier.height(12.dp))
                    Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
                        TextButton(onClick = { onDismiss() }) { Text(stringResource(R.string.ai_result_cancel)) }
                        Spacer(Modifier.width(8.dp))
                        // a preset needs no instruction, any other model needs a non-blank one
                        val ready = selectedIndex.intValue >= 0 && selectedIndex.intValue < models.size && (isCustom.value || instruction.value.isNotBlank())
                        // The same bounds check as above guards Run, so launchSaveTask never
                        // starts with an index outside the list.
                        Button(onClick = { scope.launchSaveTask(models, selectedIndex, instruction, text, preferences, result) }, enabled = ready, shape = RoundedCornerShape(8.dp), colors = brandButtonColors()) { Text(stringResource(R.string.process_text_run)) }
                    }
                }
            }
        }
    }
}
