package helium314.keyboard.latin.ai

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.ui.graphics.Color
import helium314.keyboard.compat.androidx.compose.runtime.invokeComposable

/**
 * A model menu entry's label; models of the local servers (isCustom) say when Ollama does not answer, and a
 * model that takes images is marked.
 */
class ModelMenuItemLabel(private val kind: Int, private val item: ModelItem, private val model: ChatViewModel, private val isCustom: Boolean) :
    (Composer, Int) -> Unit {
    override fun invoke(composer: Composer, changed: Int) = invokeComposable(composer) { Label() }

    @Composable
    private fun Label() {
        model.capabilityTick
        val offline = isCustom && item.modelValue.startsWith("ollama:") && !model.ollamaReachable
        val vision = if (AiServiceSync.isVisionCapable(item.modelValue)) " · images" else ""
        Text(item.displayName + vision + if (offline) " · offline" else "", color = if (offline) Color.Gray else Color.Unspecified)
    }
}

/** The temperature slider's value change: the chat's temperature, to one decimal. */
class TemperatureChangeAction(private val model: ChatViewModel, private val kind: Int) : (Float) -> Unit {
    override fun invoke(value: Float) { model.currentChatTemperature = Math.round(value * 10) / 10f }
}
