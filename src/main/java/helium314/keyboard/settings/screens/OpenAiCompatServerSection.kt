/*
 * Draws a collapsible settings block for an OpenAI-compatible server and wires its controls back
 * to the caller. Every input is a constructor value read during composition. The only writes are
 * to the shared expanded and showPicker states, and the test button hands onTest, scope,
 * preferences and models to testOpenAiCompatConnection. Status, pairs and selectedModel are plain
 * vals, so the section always shows what it was built with, and newer values reach it only through
 * a new instance.
 */
package helium314.keyboard.settings.screens

import android.content.SharedPreferences
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope

/**
 * Everything here is a plain value except expanded and showPicker, which are shared
 * MutableState that this section writes back to. In pairs, first is an optional display label and
 * second is a model id.
 */
class OpenAiCompatServerSection(
    private val preferences: SharedPreferences,
    private val textColor: Color,
    private val pairs: List<Pair<String?, String>>,
    private val selectedModel: String,
    private val expanded: MutableState<Boolean>,
    private val onTest: (ConnectionStatus) -> Unit,
    private val scope: CoroutineScope,
    private val models: MutableList<String>,
    private val status: ConnectionStatus,
    private val showPicker: MutableState<Boolean>
) {
    /**
     * Marked operator so a caller can compose the section by calling the instance like a function.
     * It reads expanded.value, so toggling the shared state recomposes it.
     */
    @Composable
    operator fun invoke() {
        // Collapsible settings for an OpenAI-compatible local server; the header row toggles them.
        Column(
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // The whole header row is the tap target, and each tap flips the shared expanded state
            // for anyone else holding it.
            Row(
                modifier = Modifier.fillMaxWidth().clickable { expanded.value = !expanded.value },
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Weight 1f gives the title column all remaining width, which keeps the arrow
                // pinned to the right edge.
                Column(modifier = Modifier.weight(1f)) {
                    Text(
                        text = "Use a different local server",
                        color = textColor,
                        fontWeight = FontWeight.Bold,
                        style = MaterialTheme.typography.titleMedium,
                    )
                    Text(
                        text = "LM Studio, vLLM, llama.cpp, and other OpenAI-compatible servers",
                        color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.6f),
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
                // The arrow is derived from expanded.value on every recomposition, so it always
                // matches whether the body is shown.
                Text(
                    text = if (expanded.value) "▲" else "▼",
                    color = textColor,
                    style = MaterialTheme.typography.labelMedium,
                )
            }

            // The body is composed only while expanded, so collapsing drops all fields and the
            // status row from composition.
            if (expanded.value) {
                Spacer(modifier = Modifier.height(8.dp))

                EditablePrefField(
                    preferences,
                    "openai_compat_url",
                    "Server URL",
                    "Tap to enter your server URL…",
                    "e.g. http://192.168.1.50:1234 (LM Studio default port). Make sure the server is bound to the network, not just localhost.",
                    KeyboardType.Uri,
                    true,
                )

                // The fallback is stored under its own key, separate from openai_compat_url, so
                // clearing one leaves the other intact.
                EditablePrefField(
                    preferences,
                    "openai_compat_url_fallback",
                    "Alternate connection (optional)",
                    "Tap to enter your LAN URL…",
                    "Used automatically when the primary URL is unreachable. Handy if Tailscale is down and you're at home, e.g. http://192.168.1.50:1234",
                    KeyboardType.Uri,
                    true,
                )

                // Unlike the two URL fields, this call receives no preferences argument.
                EditableSecretField(
                    "openai_compat_api_key",
                    "API key (optional)",
                    "Leave blank for local servers",
                    "Most local servers don't require a key. Only set this if your server is behind authentication.",
                )

                // Test-connection row: brand button + live connection progress.
                Row(
                    modifier = Modifier.fillMaxWidth().heightIn(min = 44.dp).padding(vertical = 10.dp),
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The click passes along onTest, the scope and the shared mutable models list.
                    // The section itself never changes status, so any result has to come back
                    // through the caller.
                    Button(
                        onClick = { testOpenAiCompatConnection(onTest, scope, preferences, models) },
                        shape = RoundedCornerShape(8.dp),
                        colors = brandButtonColors(),
                    ) {
                        Text("Test connection")
                    }
                    // Binding status to s lets each branch smart-cast and read subtype fields such
                    // as modelCount and error. Any other status draws nothing beside the button.
                    when (val s = status) {
                        is ConnectionStatus.Connecting -> {
                            CircularProgressIndicator(
                                modifier = Modifier.size(20.dp),
                                color = textColor,
                                strokeWidth = 2.dp,
                            )
                            Text(text = "Connecting…", style = MaterialTheme.typography.bodyMedium)
                        }
                        is ConnectionStatus.Connected -> {
                            Column(
                                modifier = Modifier,
                                verticalArrangement = Arrangement.Top,
                                horizontalAlignment = Alignment.Start,
                            ) {
                                Text(
                                    text = "Connected (${s.modelCount} models)",
                                    color = textColor,
                                    style = MaterialTheme.typography.bodyMedium,
                                )
                                // Copying details into a local val allows the null check to
                                // smart-cast it for the Text below.
                                val details = s.details
                                if (details != null) {
                                    Text(
                                        text = details,
                                        color = textColor.copy(alpha = 0.8f),
                                        style = MaterialTheme.typography.bodySmall,
                                    )
                                }
                            }
                        }
                        is ConnectionStatus.Failed -> {
                            // This uses the theme error color rather than textColor so a failure
                            // stands out from the normal status lines.
                            Text(
                                text = "Failed: ${s.error}",
                                color = MaterialTheme.colorScheme.error,
                                style = MaterialTheme.typography.bodySmall,
                            )
                        }
                        else -> {}
                    }
                }

                Spacer(modifier = Modifier.height(8.dp))
                Text(
                    text = "Default model",
                    color = textColor,
                    fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.labelMedium,
                )
                // Only ids starting with openai: get a label, and pairs are matched on the full
                // prefixed id. For example, selectedModel "openai:qwen" with pairs [("Qwen 7B",
                // "openai:qwen")] shows "Qwen 7B". A missing match or a null label shows "qwen".
                // Any other selectedModel falls through to a hint, which depends on whether pairs
                // is empty.
                val modelLabel = selectedModel.takeIf { it.startsWith("openai:") }?.let { modelId ->
                    pairs.firstOrNull { it.second == modelId }?.first ?: modelId.substringAfter("openai:")
                } ?: if (pairs.isEmpty()) {
                    "(set the URL and Test connection first)"
                } else {
                    "(select a model)"
                }
                // Tapping is disabled while pairs is empty, so showPicker can only become true
                // once at least one model is listed.
                Text(
                    text = modelLabel,
                    modifier = Modifier
                        .fillMaxWidth()
                        .clickable(enabled = pairs.isNotEmpty()) { showPicker.value = true }
                        .padding(vertical = 8.dp),
                    style = MaterialTheme.typography.bodyLarge,
                )
            }
        }
    }
}
