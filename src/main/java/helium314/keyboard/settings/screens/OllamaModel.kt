/*
 * Holds one model's name, size and description as plain strings.
 */
package helium314.keyboard.settings.screens

data class OllamaModel(
    val name: String,
    val size: String,
    val description: String,
)
