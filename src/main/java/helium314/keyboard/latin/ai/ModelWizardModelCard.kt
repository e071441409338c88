/*
 * Shows one model of the Model Wizard's manage list as a composable lambda that takes ColumnScope,
 * Composer and the change flags. It loads the model's details from the server off the main thread,
 * shows them under the name, and offers Edit and Delete. Edit copies the loaded details into the
 * wizard's shared form states and then sets the editing flag. Delete only writes the model name
 * into the confirmation state. The form states arrive star-projected and are cast to their
 * concrete types when written.
 */
package helium314.keyboard.latin.ai

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composer
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import helium314.keyboard.compat.androidx.compose.runtime.invokeComposable
import helium314.keyboard.settings.screens.contextSteps
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlin.math.abs

/**
 * A model card of the Model Wizard's manage section: the model's details from the server, Edit (fills the
 * form with them) and Delete (asks through [removeConfirm]).
 */
class ModelWizardModelCard(
    val modelName: String, val scope: CoroutineScope, val url: String, val name: MutableState<*>, val baseModels: SnapshotStateList<String>,
    val baseModel: MutableState<*>, val systemPrompt: MutableState<*>, val temperature: MutableFloatState, val ctxIndex: MutableIntState,
    val isEditing: MutableState<*>, val removeConfirm: MutableState<*>,
) : Function3<ColumnScope, Composer, Int, Unit> {
    @Suppress("UNCHECKED_CAST")
    override fun invoke(columnScope: ColumnScope, composer: Composer, changed: Int) = invokeComposable(composer) {
        // Keyed on modelName, so a card reused for another model starts again at null and never
        // shows the previous model's details.
        val details = remember(modelName) { mutableStateOf<AiServiceSync.ModelDetails?>(null) }
        // The fetch runs on the IO dispatcher and restarts if modelName changes. Until it returns,
        // the card shows only the title and the buttons.
        LaunchedEffect(modelName) { details.value = withContext(Dispatchers.IO) { AiServiceSync.fetchModelDetails(url, modelName) } }
        Text(modelName, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleSmall)
        details.value?.let { d ->
            Text("Base model: ${d.parentModel.ifBlank { "-" }} · temperature ${d.temperature} · context ${d.numCtx}", style = MaterialTheme.typography.bodySmall)
            if (d.system.isNotBlank()) Text("System prompt: ${d.system}", style = MaterialTheme.typography.bodySmall)
        }
        Row(Modifier.fillMaxWidth()) {
            // Edit does nothing until the details have loaded. The context index is the entry of
            // contextSteps nearest to numCtx. For steps 2048, 4096 and 8192 and numCtx 5000, the
            // distances are 2952, 904 and 3192, so index 1 is chosen; on a tie, minBy keeps the
            // first.
            TextButton(onClick = {
                val d = details.value ?: return@TextButton
                (name as MutableState<String>).value = modelName
                (baseModel as MutableState<String>).value = d.parentModel
                (systemPrompt as MutableState<String>).value = d.system
                temperature.floatValue = d.temperature
                ctxIndex.intValue = contextSteps.indices.minBy { abs(contextSteps[it] - d.numCtx) }
                (isEditing as MutableState<Boolean>).value = true
            }) { Text("Edit") }
            // Delete removes nothing here. It only records which model awaits confirmation in the
            // nullable removeConfirm state.
            TextButton(onClick = { (removeConfirm as MutableState<String?>).value = modelName }) {
                Text("Delete", color = MaterialTheme.colorScheme.error)
            }
        }
    }
}
