/*
 * Draws a rounded card that lists every entry of `models` as a radio row, with Refresh and Close
 * buttons under it. Tapping a row or its radio button runs a SelectionAndSaveAction, which applies
 * that index and hides the picker through `showDialog`. Refresh clears `loaded`, fetches the
 * Ollama and OpenAI-compatible lists on the IO dispatcher, and then hands them to
 * refreshModelsFromPreferences on the main thread. That call rebuilds the list, restores the
 * stored selection and sets `loaded` back to true. All selection state lives in the caller's state
 * holders, so the dialog content sees each change at once.
 */
package helium314.keyboard.latin.ai

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.RadioButtonDefaults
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
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import helium314.keyboard.R
import helium314.keyboard.settings.screens.BrandHeader
import helium314.keyboard.settings.screens.brandTeal
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@Composable
fun ModelPickerContent(
    models: SnapshotStateList<ModelItem>,
    context: Context,
    selectedIndex: MutableIntState,
    isCustom: MutableState<Boolean>,
    instruction: MutableState<String>,
    scope: CoroutineScope,
    preferences: SharedPreferences,
    showDialog: MutableState<Boolean>,
    loaded: MutableState<Boolean>,
) {
    Surface(modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(16.dp), color = MaterialTheme.colorScheme.surface, tonalElevation = 6.dp) {
        Column(modifier = Modifier.fillMaxWidth()) {
            BrandHeader(stringResource(R.string.ai_choose_model))
            // The list grows with its entries up to 480dp and scrolls past that, so a long fetched
            // list never pushes the buttons off the card.
            Column(modifier = Modifier.fillMaxWidth().heightIn(max = 480.dp).verticalScroll(rememberScrollState()).padding(vertical = 4.dp)) {
                models.forEachIndexed { index, item ->
                    Row(modifier = Modifier.fillMaxWidth().clickable(onClick = remember(context, index) { SelectionAndSaveAction(index, models, context, selectedIndex, isCustom, instruction, showDialog) }).padding(horizontal = 8.dp).heightIn(min = 44.dp), verticalAlignment = Alignment.CenterVertically) {
                        // The radio button gets an action built the same way, so tapping the
                        // button behaves exactly like tapping the row.
                        RadioButton(selected = index == selectedIndex.intValue, onClick = remember(context, index) { SelectionAndSaveAction(index, models, context, selectedIndex, isCustom, instruction, showDialog) }, modifier = Modifier.size(36.dp), colors = RadioButtonDefaults.colors(selectedColor = brandTeal()))
                        Text(item.displayName, modifier = Modifier.padding(start = 4.dp), color = Color.White, style = MaterialTheme.typography.bodyMedium)
                    }
                }
            }
            Row(modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp), horizontalArrangement = Arrangement.End) {
                // reloads the remote model lists once the previous load has finished
                TextButton(onClick = {
                    loaded.value = false
                    scope.launch(Dispatchers.IO) {
                        // The two fetches run one after the other on the IO thread, and neither
                        // result is used until both have returned.
                        val ollama = fetchOllamaModels(preferences)
                        val openai = SecureApiKeys.fetchOpenAiCompatModelsForPrefs(preferences)
                        // The list and the selection state are changed only back on the main
                        // thread, after both fetches are done.
                        withContext(Dispatchers.Main) { refreshModelsFromPreferences(models, ollama, openai, preferences, selectedIndex, context, isCustom, instruction, loaded) }
                    }
                }, enabled = loaded.value) { Text("Refresh") }
                Spacer(Modifier.width(8.dp))
                // Close only hides the picker and leaves the current selection as it is.
                TextButton(onClick = { showDialog.value = false }) { Text("Close") }
            }
        }
    }
}
