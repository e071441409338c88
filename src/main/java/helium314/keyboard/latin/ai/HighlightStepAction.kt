package helium314.keyboard.latin.ai

import androidx.compose.foundation.lazy.LazyListState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class HighlightStepAction(
    @JvmField val `f$0`: ChatViewModel,
    @JvmField val `f$1`: CoroutineScope,
    @JvmField val `f$2`: LazyListState,
    @JvmField val `$r8$classId`: Int
) : Function0<Unit> {

    @Suppress("UNCHECKED_CAST")
    override fun invoke() {
        val model = `f$0`
        val coroutineScope = `f$1`
        val listState = `f$2`
        when (`$r8$classId`) {
            0 -> {
                // step to the previous match, wrapping around, and scroll to it
                if (model.highlightMatchIndices.isNotEmpty()) {
                    val previous = model.highlightCursor - 1
                    model.highlightCursor = (model.highlightMatchIndices.size + previous) % model.highlightMatchIndices.size
                    val scroll = `ConversationActivityKt$ConversationScreen$10$1`(listState, model, null, 2)
                    coroutineScope.launch(block = scroll as suspend CoroutineScope.() -> Unit)
                }
            }
            else -> {
                // step to the next match, wrapping around, and scroll to it
                if (model.highlightMatchIndices.isNotEmpty()) {
                    model.highlightCursor = (model.highlightCursor + 1) % model.highlightMatchIndices.size
                    val scroll = `ConversationActivityKt$ConversationScreen$10$1`(listState, model, null, 3)
                    coroutineScope.launch(block = scroll as suspend CoroutineScope.() -> Unit)
                }
            }
        }
    }
}
