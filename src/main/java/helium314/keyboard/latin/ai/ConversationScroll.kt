/*
 * Animates the conversation list by mode. Mode 0 scrolls to the last message whenever any exist.
 * Mode 1 does the same only while a send is in progress. Any other mode scrolls to the highlighted
 * search match.
 */
package helium314.keyboard.latin.ai

import androidx.compose.foundation.lazy.LazyListState

suspend fun scrollConversation(
    mode: Int,
    listState: LazyListState,
    vm: ChatViewModel,
) {
    when (mode) {
        0 -> {
            val messages = vm.messages
            if (messages.isNotEmpty()) {
                // The message index is used directly as the list item index, so with 5 messages it
                // scrolls to item 4 at offset 0.
                val index = messages.size - 1
                listState.animateScrollToItem(index, 0)
            }
        }
        1 -> {
            val messages = vm.messages
            if (vm.isSending && messages.isNotEmpty()) {
                val index = messages.size - 1
                listState.animateScrollToItem(index, 0)
            }
        }
        else -> {
            // The target position is the match index stored at highlightCursor, not the cursor
            // value itself.
            val index = vm.highlightMatchIndices[vm.highlightCursor]
            listState.animateScrollToItem(index, 0)
        }
    }
}
