/*
 * Builds the API-key part of the AI settings as composable lambdas that a caller places inside its
 * own layouts. apiKeysContent stacks secret-entry fields for model and search providers. Below
 * them it shows a model preset list built from a fixed cloud list plus models cached in the given
 * preferences. setupButtonLabel picks a toggle button's text from expanded and key states that the
 * caller owns.
 */
package helium314.keyboard.settings.screens

import android.content.SharedPreferences
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import helium314.keyboard.R
import helium314.keyboard.latin.ai.AiServiceSync
import helium314.keyboard.latin.ai.SecureApiKeys

/**
 * Returns content for an animated-visibility block rather than drawing directly, so the whole
 * section shows and hides together. prefs feeds both the cached-model lookups and
 * ModelPresetsSection.
 */
internal fun apiKeysContent(
    textColor: Color,
    modelsKey: List<*>,
    prefs: SharedPreferences,
): @Composable AnimatedVisibilityScope.() -> Unit = {
    Column {
        EditableSecretField("openrouter_api_key", stringResource(R.string.openrouter_api_key), "Paste your API key")
        EditableSecretField("anthropic_api_key", stringResource(R.string.anthropic_api_key), "Paste your API key")
        EditableSecretField("openai_api_key", stringResource(R.string.openai_api_key), "Paste your API key")
        Spacer(Modifier.height(12.dp))
        Text(
            text = "Search providers",
            modifier = Modifier.padding(horizontal = 16.dp, vertical = 4.dp),
            color = textColor,
            fontWeight = FontWeight.Bold,
            style = MaterialTheme.typography.titleSmall
        )
        // The search keys get their own heading, and each is followed by a hint dimmed to half the
        // surface colour's opacity.
        EditableSecretField("tavily_api_key", stringResource(R.string.tavily_api_key), "Paste your API key")
        Text(
            text = "Recommended. Search engine built for LLMs. Free key at tavily.com (1000 credits/month).",
            modifier = Modifier.padding(horizontal = 16.dp),
            color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.5f),
            style = MaterialTheme.typography.bodySmall
        )
        EditableSecretField("brave_search_api_key", stringResource(R.string.brave_search_api_key), "Paste your API key")
        Text(
            text = "Optional fallback. Free key at api.search.brave.com (2000 queries/month).",
            modifier = Modifier.padding(horizontal = 16.dp),
            color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.5f),
            style = MaterialTheme.typography.bodySmall
        )
        // rebuilt whenever the size of modelsKey changes
        val models = remember(modelsKey.size) {
            // Entries keep this order: fixed cloud models first, then cached Ollama models, then
            // cached OpenAI-compatible models. All are (display name, model value) pairs, the same
            // shape as CLOUD_MODELS.
            val all = ArrayList<Pair<String, String>>()
            all.addAll(AiServiceSync.CLOUD_MODELS)
            for (item in SecureApiKeys.cachedOllamaModels(prefs)) {
                all.add(Pair(item.displayName, item.modelValue))
            }
            for (item in SecureApiKeys.cachedOpenAiCompatibleModels(prefs)) {
                all.add(Pair(item.displayName, item.modelValue))
            }
            all
        }
        ModelPresetsSection(prefs, textColor, models)
    }
}

/**
 * An open panel always reads Collapse. Otherwise a key that is empty or only whitespace reads Set
 * up: for example, apiKey "  " with expanded false gives Set up. Any other key reads Edit.
 */
internal fun setupButtonLabel(
    textColor: Color,
    expanded: MutableState<Boolean>,
    apiKey: MutableState<String>,
): @Composable RowScope.() -> Unit = {
    Text(
        text = if (expanded.value) "Collapse" else if (apiKey.value.isBlank()) "Set up" else "Edit",
        color = textColor
    )
}
