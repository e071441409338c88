package helium314.keyboard.latin.ai

/** A selectable model: modelValue is "<backend>:<model id>", e.g. "ollama:llama3". */
data class ModelItem(
    val displayName: String,
    val modelValue: String,
    val description: String = "",
    val isDerived: Boolean = false,
)
