package helium314.keyboard.latin.ai

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/** Label of the link to the Ollama model library. */
@Composable
fun UriLinkLabel(color: Color) {
    Text("Browse models on ollama.com", color = color)
}
