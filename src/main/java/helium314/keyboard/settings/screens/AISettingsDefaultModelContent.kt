/*
 * Renders the default cloud model row as a composable lambda: a bold label, the current choice by
 * display name, and a hint. Tapping the choice only sets the caller-owned showModelPicker flag to
 * true and leaves showing the picker to the caller.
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
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import helium314.keyboard.latin.ai.AiServiceSync

/**
 * hasSelection chooses between a lookup and a placeholder. selectedModel is matched against the
 * second (value) element of each CLOUD_MODELS pair, and the matching pair's first element is what
 * gets displayed.
 */
internal fun defaultCloudModelContent(
    accent: Color,
    hasSelection: Boolean,
    selectedModel: String,
    showModelPicker: MutableState<Boolean>,
): @Composable () -> Unit = {
    Column {
        Text(text = "Default cloud model", color = accent, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.labelMedium)
        // The elvis binds inside the hasSelection branch. A value not found in CLOUD_MODELS, such as a
        // local model, is shown raw.
        val selectedName = if (hasSelection) AiServiceSync.CLOUD_MODELS.firstOrNull { it.second == selectedModel }?.first ?: selectedModel else "(select a cloud model)"
        Text(text = selectedName, modifier = Modifier.fillMaxWidth().clickable { showModelPicker.value = true }.padding(vertical = 8.dp), style = MaterialTheme.typography.bodyLarge)
        Text(text = "Used when cloud is enabled", color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.5f), style = MaterialTheme.typography.bodySmall)
    }
}
