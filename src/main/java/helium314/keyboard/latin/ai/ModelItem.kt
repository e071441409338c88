package helium314.keyboard.latin.ai

/**
 * A model offered in the pickers: [modelValue] carries the provider prefix (ollama:, openai:, anthropic:, …).
 * Ollama models derived from a parent model, and cloud presets, carry their own prompt in [customPrompt]
 * and set [isCustomPreset].
 */
data class ModelItem(
    val displayName: String,
    val modelValue: String,
    val customPrompt: String = "",
    val isCustomPreset: Boolean = false,
)
