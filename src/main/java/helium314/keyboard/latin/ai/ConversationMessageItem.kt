/*
 * Renders one chat message row and wires its actions into MessageBubble. It groups a message with
 * the one before it when both have the same role and model label. Retry is allowed only on the
 * newest finished assistant message, and only while nothing is sending. Long press and attachment
 * opening write into shared states owned by the caller, copying goes to the system clipboard, and
 * sending goes to the view model.
 */
package helium314.keyboard.latin.ai

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.platform.SoftwareKeyboardController

class ConversationMessageItem(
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
     * Runs once per LazyColumn row. idx is the row index into items, and vm.messages is read with
     * that same index.
     */
    @Composable
    operator fun invoke(itemScope: LazyItemScope, idx: Int) {
            val messages = vm.messages

            val msg = items[idx]

            // The first row has no previous message, so it is never grouped.
            val previous = if (idx > 0) messages[idx - 1] else null
            val isSameRoleAsPrevious = previous != null &&
                    previous.role == msg.role &&
                    previous.modelLabel == msg.modelLabel

            // Scans backward for the newest assistant message that is not pending and stays -1 if
            // there is none; for roles [user, assistant, user, assistant pending], it picks index
            // 1.
            var lastFinishedAssistantIndex = -1
            for (i in messages.lastIndex downTo 0) {
                val m = messages[i]
                if (m.role == "assistant" && !m.isPending) {
                    lastFinishedAssistantIndex = i
                    break
                }
            }
            // Continuing that example, only row 1 gets canRetry, and only while vm.isSending is
            // false.
            val canRetry = !vm.isSending &&
                    msg.role == "assistant" &&
                    !msg.isPending &&
                    idx == lastFinishedAssistantIndex

        val pendingHighlightQuery = vm.pendingHighlightQuery
        val onRetry: Function0<Unit> = vm::regenerateLast
            // If the clipboard service is null, the safe call skips the copy without error.
            val onCopy: Function1<ClipData, Unit> = { data ->
                context.getSystemService(ClipboardManager::class.java)?.setPrimaryClip(data)
            }
            // After sending, it hides the soft keyboard, moves focus to the requester and marks
            // the keyboard hidden in the shared state.
            val onSend: Function1<String, Unit> = { text ->
                vm.sendMessage(text)
                softwareKeyboard?.hide()
                focusRequester.requestFocus()
                keyboardVisible.value = false
            }
            // Stores this row's index so a message sheet can act on it.
            val onLongPress: Function0<Unit> = { messageSheetTarget.value = idx }
            val onOpenAttachment: Function1<String, Unit> = { path -> fullscreenAttachmentPath.value = path }
            // Regenerate is offered only for local error messages and uses the same view model
            // action as retry.
            val onRegenerate: Function0<Unit>? = if (msg.isLocalError) vm::regenerateLast else null
            MessageBubble(
                msg,
                isSameRoleAsPrevious,
                pendingHighlightQuery,
                canRetry,
                onRetry,
                onCopy,
                onInsert,
                onSend,
                onLongPress,
                onOpenAttachment,
                onRegenerate
            )
        }
}
