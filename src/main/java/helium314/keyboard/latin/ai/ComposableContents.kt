/*
 * Wraps composables in lambdas that capture their arguments, so callers can pass UI content around
 * as values. The attachment tile and ONNX section factories only forward their arguments, while
 * the voice model factory builds its own column of title, current choice and hint. The picker flag
 * is a MutableState shared with the caller, and the caller decides what to show when it turns
 * true.
 */
package helium314.keyboard.latin.ai

import android.content.Context
import android.content.SharedPreferences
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
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import helium314.keyboard.settings.screens.OnnxSection
import kotlinx.coroutines.CoroutineScope

/** Shows an attachment tile with the given texts, color and click action. */
fun attachmentTileLambda(
    title: String,
    subtitle: String,
    color: Color,
    onClick: () -> Unit
): @Composable () -> Unit = {
    AttachmentTile(title, subtitle, color, onClick)
}

/** Shows the ONNX settings section. */
fun onnxSectionLambda(
    prefs: SharedPreferences,
    context: Context,
    scope: CoroutineScope,
    color: Color
): @Composable () -> Unit = {
    OnnxSection(prefs, context, scope, color)
}

/**
 * Default voice model setting: a bold title, the current choice (clicking it opens the picker)
 * and a hint text.
 */
fun defaultVoiceModelLambda(
    titleColor: Color,
    voiceModel: String,
    selectedModel: Pair<String, *>,
    showPicker: MutableState<Boolean>
): @Composable () -> Unit = {
    Column {
        // The title color comes from the caller; the other two texts take their colors from the
        // theme.
        Text(
            "Default voice model",
            color = titleColor,
            fontWeight = FontWeight.Bold,
            style = MaterialTheme.typography.labelMedium
        )
        // A blank voiceModel shows the placeholder and ignores selectedModel. For example,
        // voiceModel "" shows "(uses main model)", and otherwise selectedModel.first is shown. A
        // click only sets showPicker to true and never sets it back to false.
        Text(
            if (voiceModel.isBlank()) "(uses main model)" else selectedModel.first,
            Modifier.fillMaxWidth().clickable { showPicker.value = true }.padding(vertical = 8.dp),
            style = MaterialTheme.typography.bodyLarge
        )
        // The hint uses onSurface at half alpha so it reads as secondary text.
        Text(
            "Model used for voice transcription processing. Leave empty to use the main AI model.",
            color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.5f),
            style = MaterialTheme.typography.bodySmall
        )
    }
}
