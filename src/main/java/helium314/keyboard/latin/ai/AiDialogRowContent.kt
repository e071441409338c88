/*
 * Draws one row of the AI dialog, either a voice-reply row or a model-selector row, as a
 * composable block typed as a Function2 over Composer and changed flags. The constructor used
 * fixes classId, and invoking the instance runs a stored lambda that dispatches on it to one of
 * the two private composables below.
 */
package helium314.keyboard.latin.ai

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import helium314.keyboard.R
import helium314.keyboard.settings.screens.brandTeal

/**
 * classId 0 selects the voice-reply layout and any other value the model selector; active and text
 * are the context flag and preview text for the former, the loading flag and label for the latter.
 */
class AiDialogRowContent private constructor(val classId: Int, val active: Boolean, val text: String) : Function2<Composer, Int, Unit> {

    /**
     * Text-first argument order yields classId 1, the model-selector row.
     */
    constructor(text: String, active: Boolean) : this(1, active, text)

    /**
     * Active-first argument order yields classId 0, the voice-reply row.
     */
    constructor(active: Boolean, text: String) : this(0, active, text)

    private val content: @Composable () -> Unit = {
        when (classId) {
            0 -> VoiceReplyContent(active, text)
            else -> ModelSelectorContent(text, active)
        }
    }

    /**
     * The caller's composer and flags are passed through unchanged, so the lambda composes under
     * the caller's composer.
     */
    override fun invoke(composer: Composer, changed: Int) {
        // a composable lambda is compiled to a function taking the composer and the changed flags
        @Suppress("UNCHECKED_CAST")
        (content as Function2<Composer, Int, Unit>).invoke(composer, changed)
    }
}

/**
 * Without context, the title is dimmed to 50% alpha, the description switches to the no-clipboard
 * string and the trailing arrow is left out.
 */
@Composable
private fun VoiceReplyContent(hasContext: Boolean, contextText: String) {
    Row(modifier = Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
        Column(modifier = Modifier.weight(1f)) {
            Text(
                text = "\ud83d\udccb  " + stringResource(R.string.ai_voice_reply_title),
                color = if (hasContext) brandTeal() else MaterialTheme.colorScheme.onSurface.copy(alpha = 0.5f),
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.bodyLarge
            )
            Spacer(Modifier.height(4.dp))
            Text(
                text = stringResource(if (hasContext) R.string.ai_voice_reply_description else R.string.ai_voice_no_clipboard),
                color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.6f),
                style = MaterialTheme.typography.bodySmall
            )
            // An empty contextText shows only the title and description, even when hasContext is
            // true.
            if (hasContext && contextText.isNotEmpty()) {
                Spacer(Modifier.height(8.dp))
                // A 100-character text becomes its first 80 characters plus an ellipsis, while
                // text of exactly 80 characters is shown whole.
                val preview = if (contextText.length > 80) contextText.substring(0, 80) + "\u2026" else contextText
                // The state is remembered inside this branch, so it starts collapsed again
                // whenever the branch leaves composition.
                var expanded by remember { mutableStateOf(false) }
                // tapping toggles between the shortened preview and the full text
                Text(
                    text = "\ud83d\udccb " + if (!expanded) preview else contextText,
                    modifier = Modifier.clickable { expanded = !expanded },
                    color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.5f),
                    maxLines = if (expanded) Int.MAX_VALUE else 2,
                    style = MaterialTheme.typography.bodySmall
                )
            }
        }
        if (hasContext) {
            Spacer(Modifier.width(8.dp))
            Text(
                text = "\u25b6",
                color = brandTeal(),
                style = MaterialTheme.typography.titleMedium
            )
        }
    }
}

/**
 * The label takes all remaining width through weight, and while loading, a 16 dp spinner replaces
 * the dropdown marker.
 */
@Composable
private fun ModelSelectorContent(label: String, loading: Boolean) {
    Row(modifier = Modifier.padding(horizontal = 12.dp, vertical = 10.dp), verticalAlignment = Alignment.CenterVertically) {
        Text(
            text = label,
            modifier = Modifier.weight(1f),
            style = MaterialTheme.typography.bodyLarge
        )
        if (loading) {
            CircularProgressIndicator(
                modifier = Modifier.size(16.dp),
                color = brandTeal(),
                strokeWidth = 2.dp
            )
        } else {
            Text(
                text = "\u25be",
                color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.5f),
                style = MaterialTheme.typography.bodyLarge
            )
        }
    }
}
