package helium314.keyboard.latin.ai

/** One entry of a model list; Ollama-derived models carry their system prompt and the derived flag in the last two fields. */
data class ModelItem(val displayName: String, val modelValue: String, val customPrompt: String = "", val isCustomPreset: Boolean = false)
