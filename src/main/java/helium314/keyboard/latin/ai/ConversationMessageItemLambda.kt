package helium314.keyboard.latin.ai

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.platform.SoftwareKeyboardController

/**
 * Extracted lambda for LazyColumn items block.
 */
class ConversationMessageItemLambda(
    private val items: List<UiMessage>,
    private val vm: ChatViewModel,
    private val context: Context,
    private val onInsert: (String) -> Unit,
    private val softwareKeyboard: SoftwareKeyboardController?,
    private val focusRequester: FocusRequester,
    private val keyboardVisible: MutableState<Boolean>,
    private val messageSheetTarget: MutableState<Int?>,
    private val fullscreenAttachmentPath: MutableState<String?>
) {
    /**
     * Runs once per LazyColumn row. p2 is the row index into items, and vm.messages is read with
     * that same index.
     */
    @Composable
    operator fun invoke(p1: LazyItemScope, p2: Int) {
            val messages = vm.messages

            val idx = p2
            val msg = items[idx]

            val previous = if (idx > 0) messages[idx - 1] else null
            // Consecutive bubbles group only when role and model label both match. The first row
            // never groups.
            val isSameRoleAsPrevious = previous != null &&
                    previous.role == msg.role &&
                    previous.modelLabel == msg.modelLabel

            // The scan runs from the end, so only the newest finished assistant reply is found and
            // pending replies are skipped. With none, the value stays -1 and no row matches.
            var lastFinishedAssistantIndex = -1
            for (i in messages.lastIndex downTo 0) {
                val m = messages[i]
                if (m.role == "assistant" && !m.isPending) {
                    lastFinishedAssistantIndex = i
                    break
                }
            }
            // Retry is offered only on that one reply, and never while a send is in flight.
            val canRetry = !vm.isSending &&
                    msg.role == "assistant" &&
                    !msg.isPending &&
                    idx == lastFinishedAssistantIndex

        val pendingHighlightQuery = vm.pendingHighlightQuery
        val p6: Function0<Unit> = vm::regeneratePair
            val p7: Function1<ClipData, Unit> = { data ->
                context.getSystemService(ClipboardManager::class.java)?.setPrimaryClip(data)
            }
            val p8: Function1<String, Unit> = onInsert
            // Sending hides the soft keyboard, requests focus on focusRequester and clears
            // keyboardVisible.
            val p9: Function1<String, Unit> = { text ->
                vm.sendMessage(text)
                softwareKeyboard?.hide()
                focusRequester.requestFocus()
                keyboardVisible.value = false
            }
            val p11: Function0<Unit> = { messageSheetTarget.value = idx }
            val p12: Function1<String, Unit> = { path -> fullscreenAttachmentPath.value = path }
            // Only local-error messages get a regenerate callback. For all others MessageBubble
            // receives null.
            val p13: Function0<Unit>? = if (msg.isLocalError) vm::regenerateLastAnswer else null
            MessageBubble(
                msg,
                isSameRoleAsPrevious,
                pendingHighlightQuery,
                canRetry,
                p6,
                p7,
                p8,
                p9,
                p11,
                p12,
                p13
            )
        }
}
