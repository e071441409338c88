/*
 * Draws the "Download model" part of the model settings, where a model is pulled to the Ollama
 * server either from a picker of curatedModels or from a typed exact name. Every piece of state
 * comes from the caller as MutableState or SnapshotStateList holders. The section reads isPulling,
 * showPicker, pullName, pullProgress and pullStatus to decide what to show and what to enable. It
 * passes the same holders on to DownloadPickedModel or DownloadCustomModel. Whatever those actions
 * write into the holders shows up here when the section recomposes, which is how the progress bar
 * and status text follow a running pull.
 */
package helium314.keyboard.settings.screens

import android.content.SharedPreferences

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TextFieldColors
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import helium314.keyboard.latin.OllamaLibraryLinkAction
import helium314.keyboard.latin.ai.UriLinkLabel
import helium314.keyboard.settings.dialogs.ListPickerDialog

import kotlinx.coroutines.CoroutineScope

/**
 * Holds no state of its own. statusMessage, statusIsError, baseModel, baseModels, customModels,
 * isLoading, pullError and prefs are never read in this class and are only handed on to the
 * download actions. The caller must pass the same holders the rest of the screen uses, or results
 * written by a download will not reach it.
 */
internal class DownloadModelSection(
    private val contentColor: Color,
    private val scope: CoroutineScope,
    private val ollamaUrl: String,
    private val prefs: SharedPreferences,
    private val isPulling: MutableState<Boolean>,
    private val showPicker: MutableState<Boolean>,
    private val pullProgress: MutableFloatState,
    private val pullStatus: MutableState<String>,
    private val statusIsError: MutableState<Boolean>,
    private val statusMessage: MutableState<String>,
    private val pullName: MutableState<String>,
    private val baseModel: MutableState<String>,
    private val baseModels: SnapshotStateList<String>,
    private val customModels: SnapshotStateList<String>,
    private val isLoading: MutableState<Boolean>,
    private val pullError: MutableState<String?>,
    private val textFieldColors: TextFieldColors
) {
    /**
     * Being an operator invoke, an instance is called like a composable function. Reading
     * isPulling, showPicker and pullName here makes the section recompose when any of them
     * changes.
     */
    @Composable
    operator fun invoke() {

        Column(
            modifier = Modifier,
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
                    Text(
                        text = "Download model",
						modifier = Modifier.padding(bottom = 4.dp),
                        style = MaterialTheme.typography.titleMedium,
                        color = contentColor,
                        fontWeight = FontWeight.Bold
                    )
                    Text(
                        text = "Download a model to your Ollama server. Choose from the list or enter a custom model name.",
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
						modifier = Modifier.padding(bottom = 12.dp)
                    )
                    // Disabled while isPulling is set, like the text field and Download button, so
                    // no second download can start from this section while one runs.
                    OutlinedButton(
                        onClick = { showPicker.value = true },
                        modifier = Modifier.fillMaxWidth(),
                        enabled = !isPulling.value,
                        shape = RoundedCornerShape(8.dp),
                        colors = brandOutlinedButtonColors(),
                        content = pickModelButtonContent
                    )
                    // The dialog exists only while showPicker is true. Dismissing it clears the
                    // flag. The selection handler also receives showPicker, together with the pull
                    // state it reports into.
                    if (showPicker.value) {
                        ListPickerDialog(
                            onDismissRequest = { showPicker.value = false },
                            items = curatedModels.map { "${it.name} - ${it.size}" to it.name },
                            onItemSelected = DownloadPickedModel(showPicker, scope, isPulling, pullProgress, pullStatus, statusIsError, ollamaUrl, statusMessage, pullName, prefs, baseModel, baseModels, customModels, isLoading, pullError),
                            title = modelPickerTitle,
                            getItemName = { it.first }
                        )
                    }
                    HorizontalDivider(
                        modifier = Modifier.padding(vertical = 12.dp),
                        color = brandSurfaceVariant()
                    )
                    Text(
                        text = "Or enter an exact model name (e.g. llama3:8b, codellama:13b).",
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant
                    )
                    // LocalUriHandler.current can only be read during composition, so it is
                    // captured here and then passed into the click action.
                    val uriHandler = LocalUriHandler.current
                    TextButton(
                        onClick = OllamaLibraryLinkAction(15, uriHandler),
                        contentPadding = ButtonDefaults.TextButtonContentPadding
                    ) {
                        UriLinkLabel(contentColor)
                    }
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // Typing writes straight into pullName, the same holder
                        // DownloadCustomModel receives. The action therefore reads whatever is in
                        // the field when the button is pressed.
                        OutlinedTextField(
                            value = pullName.value,
                            onValueChange = { pullName.value = it },
                            modifier = Modifier.weight(1f),
                            enabled = !isPulling.value,
                            placeholder = customModelPlaceholder,
                            singleLine = true,
                            colors = textFieldColors
                            )
                        // Enabled only for a non-blank name while no pull runs. An entry of just
                        // spaces keeps the button disabled.
                        Button(
                            onClick = DownloadCustomModel(pullName, scope, isPulling, pullProgress, pullStatus, statusIsError, ollamaUrl, statusMessage, prefs, baseModel, baseModels, customModels, isLoading, pullError),
                            enabled = pullName.value.isNotBlank() && !isPulling.value,
                            shape = RoundedCornerShape(8.dp),
                            colors = brandButtonColors(),
                            content = downloadButtonContent
                        )
                    }
                    // The bar and status text appear only during a download, so this section shows
                    // no status once isPulling is cleared.
                    if (isPulling.value) {
                        LinearProgressIndicator(
                            progress = { pullProgress.floatValue },
                            modifier = Modifier.fillMaxWidth().padding(top = 12.dp),
                            color = contentColor
                        )
                        Text(
                            text = pullStatus.value,
                            style = MaterialTheme.typography.bodySmall,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            modifier = Modifier.padding(top = 4.dp)
                        )
                    }
        }
    }
}
