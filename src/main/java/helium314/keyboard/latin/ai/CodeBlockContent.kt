/*
 * Builds a code block as a reusable composable lambda: a header row holding the language label and
 * a copy button, then the code text in monospace with horizontal scrolling. The factories capture
 * their arguments and return lambdas instead of composing at once, so callers can hold the content
 * and place it later. The second factory only forwards its arguments to CodeBlockView.
 */
package helium314.keyboard.latin.ai

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp

/**
 * Content of a code block: a header row with the language label and a copy button,
 * followed by the horizontally scrollable, highlighted code.
 */
fun codeBlockContentLambda(
    code: String,
    highlight: String,
    language: String,
    onCopy: (String) -> Unit
): @Composable () -> Unit = {
    Column(Modifier.padding(8.dp)) {
        // The label's weight of 1f takes all width the button does not use, which pushes the 24dp
        // copy button to the right edge.
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            // A blank language, whether empty or only spaces, shows the label "code".
            Text(
                if (language.isBlank()) "code" else language,
                Modifier.weight(1f),
                color = Color(0xFFB0B0B0),
                style = MaterialTheme.typography.labelSmall
            )
            // The raw code string goes to onCopy, not the highlighted AnnotatedString.
            IconButton(onClick = { onCopy(code) }, modifier = Modifier.size(24.dp)) {
                Icon(Icons.Filled.ContentCopy, contentDescription = null)
            }
        }
        Spacer(Modifier.height(4.dp))
        // Remembering the scroll state keeps the sideways offset across recompositions, so lines
        // wider than the block scroll instead of resetting.
        val scrollState = rememberScrollState()
        // The code is wrapped as an AnnotatedString and passed to applyHighlight with the
        // highlight argument before it is shown.
        Text(
            applyHighlight(AnnotatedString(code), highlight),
            Modifier.horizontalScroll(scrollState),
            color = Color(0xFFE6E6E6),
            fontFamily = FontFamily.Monospace,
            style = MaterialTheme.typography.bodySmall
        )
    }
}

/** Shows a code block view with the given code, highlight, copy action and language. */
fun codeBlockViewLambda(
    code: String,
    highlight: String,
    onCopy: (String) -> Unit,
    language: String
): @Composable () -> Unit = {
    CodeBlockView(code, highlight, onCopy, language)
}
