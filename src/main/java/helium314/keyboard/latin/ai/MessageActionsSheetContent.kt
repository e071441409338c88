/*
 * Builds the actions of a chat message's bottom sheet as clickable rows, each with a remembered
 * action object as its onClick. Copy and Delete always appear, and Edit & resend appears only
 * under a condition. Every action gets sheetState, and the edit action also gets editingIndex and
 * editText, so the clicked actions change that state, not this composable.
 */
package helium314.keyboard.latin.ai

import android.content.Context
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import helium314.keyboard.R
import helium314.keyboard.settings.CopyMessageAction

/**
 * Bottom sheet content with the actions for one chat message:
 * "Edit & resend" (only for the user's own messages while nothing is being sent), "Copy" and "Delete".
 */
class MessageActionsSheetContent(val message: UiMessage, val model: ChatViewModel, val index: Int, val context: Context, val editingIndex: MutableState<Int>, val editText: MutableState<String?>, val sheetState: MutableState<Any?>) {
    /**
     * The scope arrives as a parameter, the sheet's ColumnScope. It is not used; the Column below provides the layout.
     */
    @Composable
    operator fun invoke(scope: ColumnScope) {
        // The 24dp bottom padding keeps the last row away from the sheet's lower edge.
        Column(modifier = Modifier.padding(bottom = 24.dp)) {
            // The role must equal "user" exactly, so any other role, or a send in progress, leaves
            // just Copy and Delete.
            if (message.role == "user" && !model.isSending) {
                // The remember keys are index and message only, so the action is reused across
                // recompositions, and new state objects passed in are not picked up until a key
                // changes.
                val editAction = remember(index, message) {
                    EditResendAction(index, message, editingIndex, editText, sheetState)
                }
                Row(
                    modifier = Modifier.fillMaxWidth().clickable(onClick = editAction).padding(horizontal = 24.dp, vertical = 16.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Icon(
                        painter = painterResource(R.drawable.ic_chat_rename),
                        contentDescription = null,
                        modifier = Modifier.size(24.dp),
                        tint = MaterialTheme.colorScheme.onSurface
                    )
                    // A 24dp icon plus this 20dp spacer puts each label 68dp from the row start,
                    // after the 24dp horizontal padding, so every row lines up.
                    Spacer(Modifier.width(20.dp))
                    Text("Edit & resend", color = MaterialTheme.colorScheme.onSurface, style = MaterialTheme.typography.bodyLarge)
                }
            }
            // The action is rebuilt only when context or message changes.
            val copyAction = remember(context, message) {
                CopyMessageAction(context, message, sheetState, 9)
            }
            Row(
                modifier = Modifier.fillMaxWidth().clickable(onClick = copyAction).padding(horizontal = 24.dp, vertical = 16.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // This row shows the character U+2398 as text instead of a drawable. size(24.dp)
                // with wrapContentWidth centres the character in the same 24dp box the icons use,
                // so the Copy label lines up with the others.
                Text(
                    "\u2398",
                    modifier = Modifier.size(24.dp).wrapContentWidth(),
                    color = MaterialTheme.colorScheme.onSurface,
                    style = MaterialTheme.typography.titleLarge
                )
                Spacer(Modifier.width(20.dp))
                Text("Copy", color = MaterialTheme.colorScheme.onSurface, style = MaterialTheme.typography.bodyLarge)
            }
            // Because index is a key, the same message at a new position gets a fresh action that
            // holds the current index.
            val deleteAction = remember(model, index, message) {
                IndexedItemAction(index, model, message, sheetState)
            }
            Row(
                modifier = Modifier.fillMaxWidth().clickable(onClick = deleteAction).padding(horizontal = 24.dp, vertical = 16.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Icon(
                    painter = painterResource(R.drawable.ic_chat_delete),
                    contentDescription = null,
                    modifier = Modifier.size(24.dp),
                    tint = MaterialTheme.colorScheme.onSurface
                )
                Spacer(Modifier.width(20.dp))
                Text("Delete", color = MaterialTheme.colorScheme.onSurface, style = MaterialTheme.typography.bodyLarge)
            }
        }
    }
}
