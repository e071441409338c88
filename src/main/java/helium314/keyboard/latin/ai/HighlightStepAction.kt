/*
 * Moves the chat's highlight cursor one match back (classId 0) or forward (any other classId)
 * through model.highlightMatchIndices, wrapping at both ends, and then launches a scroll task in
 * coroutineScope for listState.
 */
package helium314.keyboard.latin.ai

import androidx.compose.foundation.lazy.LazyListState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class HighlightStepAction(
    @JvmField val model: ChatViewModel,
    @JvmField val coroutineScope: CoroutineScope,
    @JvmField val listState: LazyListState,
    @JvmField val classId: Int
) : Function0<Unit> {

    override fun invoke() {
        when (classId) {
            0 -> {
                // step to the previous match, wrapping around, and scroll to it
                if (model.highlightMatchIndices.isNotEmpty()) {
                    val previous = model.highlightCursor - 1
                    // Adding the size keeps the result non-negative: with 4 matches and cursor 0,
                    // previous is -1 and (4 + -1) % 4 gives 3, the last match.
                    model.highlightCursor = (model.highlightMatchIndices.size + previous) % model.highlightMatchIndices.size
                    coroutineScope.launch(block = scrollConversationTask(listState, model, null, 2))
                }
            }
            else -> {
                // step to the next match, wrapping around, and scroll to it
                if (model.highlightMatchIndices.isNotEmpty()) {
                    // With 4 matches, cursor 3 wraps to 0.
                    model.highlightCursor = (model.highlightCursor + 1) % model.highlightMatchIndices.size
                    coroutineScope.launch(block = scrollConversationTask(listState, model, null, 3))
                }
            }
        }
    }
}
