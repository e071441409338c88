/*
 * Starts a reply to the given text by storing it on the view model, marking the keyboard as shown,
 * focusing the composer and asking the software keyboard to show. A null controller skips only
 * that last request.
 */
package helium314.keyboard.latin.ai

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.platform.SoftwareKeyboardController

class ConversationFocusAction(
    private val vm: ChatViewModel,
    private val composerFocus: FocusRequester,
    private val softwareKeyboard: SoftwareKeyboardController?,
    private val keyboardShownState: MutableState<Boolean>,
) : (String) -> Unit {
    override fun invoke(text: String) {
        vm.replyToContent = text
        if (!keyboardShownState.value) keyboardShownState.value = true
        composerFocus.requestFocus()
        softwareKeyboard?.show()
    }
}
