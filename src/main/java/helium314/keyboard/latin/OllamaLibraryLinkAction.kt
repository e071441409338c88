package helium314.keyboard.latin

import androidx.compose.ui.platform.UriHandler

/** Opens a link (15: the Ollama model library). */
class OllamaLibraryLinkAction(private val classId: Int, private val uriHandler: UriHandler) : () -> Unit {
    override fun invoke() {
        uriHandler.openUri("https://ollama.com/library")
    }
}
