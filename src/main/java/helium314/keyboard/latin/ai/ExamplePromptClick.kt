/*
 * Click callback that writes its fixed index into messageSheetTarget.
 */
package helium314.keyboard.latin.ai

import androidx.compose.runtime.MutableState

private class ExamplePromptClick(private val index: Int, private val messageSheetTarget: MutableState<Int?>) : () -> Unit {
    override fun invoke() { messageSheetTarget.value = index }
}
