/*
 * Draws a full-screen chat screen in Compose. From top to bottom it shows a header row, an
 * optional search-match bar, the message list (or example prompts when the chat is empty), a reply
 * banner, a strip of queued attachments and an input bar with a send/stop button. The class keeps
 * no state of its own: every flag is either a MutableState passed in by the caller or a property
 * of ChatViewModel, so a click writes that state and Compose recomposes invoke(). AiServiceSync
 * checks on the selected model's value decide two things: whether the attach button appears, and
 * whether queued attachments get an error notice. ConversationControls, ConversationIcons,
 * ConversationMessageItem and ConversationListItem render individual pieces; each is built and
 * invoked inline.
 */
package helium314.keyboard.latin.ai

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.AssistChip
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.currentComposer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.unit.dp
import helium314.keyboard.settings.screens.brandButtonColors
import helium314.keyboard.settings.screens.brandTeal
import kotlinx.coroutines.CoroutineScope

/**
 * Holds only references supplied by the caller. The showMenu, drawerState, showAttachMenu,
 * showSettingsMenu, replyState, messageSheetTarget, fullscreenPath and pickState objects are
 * shared with the caller, so writes here are visible outside this body.
 */
class ConversationScreenBody(
    private val model: ChatViewModel,
    private val onClose: () -> Unit,
    private val queuedAttachments: SnapshotStateList<*>,
    private val showMenu: MutableState<Boolean>,
    private val drawerState: MutableState<Boolean>,
    private val showAttachMenu: MutableState<Boolean>,
    private val showSettingsMenu: MutableState<Boolean>,
    private val scope: CoroutineScope,
    private val listState: LazyListState,
    private val keyboardController: SoftwareKeyboardController?,
    private val focusRequester: FocusRequester,
    private val replyState: MutableState<Boolean>,
    private val context: Context,
    private val onReply: (String) -> Unit,
    private val messageSheetTarget: MutableState<Int?>,
    private val fullscreenPath: MutableState<String?>,
    private val focusManager: FocusManager,
    private val pickState: MutableState<Boolean>,
    private val canSend: State<Boolean>,
    private val menuItems: @Composable ColumnScope.() -> Unit,
) {

    /**
     * The operator lets an instance be called like a composable function. Status bar, IME and
     * navigation bar padding keep the whole column clear of system bars and the on-screen
     * keyboard.
     */
    @Composable
    operator fun invoke() {
        Column(
            modifier = Modifier.fillMaxSize()
                .statusBarsPadding()
                .imePadding()
                .navigationBarsPadding()
                .padding(bottom = 10.dp),
            horizontalAlignment = Alignment.Start
        ) {
            // Header Row
            Row(
                modifier = Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 8.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Back clears the queuedAttachments list passed to the constructor and closes
                // showMenu before calling onClose. That list is a separate reference from
                // model.queuedAttachments, which the attachment strip below reads.
                IconButton(onClick = {
                    queuedAttachments.clear()
                    showMenu.value = false
                    onClose()
                }) {
                    Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = null)
                }

                // The weighted spacer takes all free width, pushing the remaining header controls
                // to the right edge.
                Spacer(Modifier.weight(1f))

                Box {
                    // The model menu's open state lives on the model, not in the local
                    // drawerState flag.
                    TextButton(
                        onClick = { ChatViewModelActions(model, 14)() },
                        shape = RoundedCornerShape(8.dp),
                        colors = brandButtonColors()
                    ) {
                        // TextButton's content lambda runs in a RowScope, which is passed
                        // explicitly as the receiver together with the current composer.
                        ConversationControls(model, 2)(this, currentComposer, 0)
                    }
                    // The menu is bound to model.modelMenuExpanded, and dismissing it writes false
                    // back to the model. The 320dp height cap makes a long menu scroll instead of
                    // covering the screen.
                    DropdownMenu(
                        expanded = model.modelMenuExpanded,
                        onDismissRequest = { model.modelMenuExpanded = false },
                        modifier = Modifier.heightIn(max = 320.dp)
                    ) {
                        ConversationControls(model, 3)(this, currentComposer, 0)
                    }
                }

                // Toggling the drawer also always closes the attach menu, whatever state the
                // drawer was in.
                IconButton(onClick = {
                    drawerState.value = !drawerState.value
                    showAttachMenu.value = false
                }) {
                    ConversationIcons(model, 3)(currentComposer, 0)
                }

                Box {
                    IconButton(onClick = { showSettingsMenu.value = true }) {
                        Icon(Icons.Filled.MoreVert, contentDescription = null)
                    }
                    DropdownMenu(
                        expanded = showSettingsMenu.value,
                        onDismissRequest = { showSettingsMenu.value = false },
                        modifier = Modifier.width(220.dp)
                    ) {
                        // The built-in entry closes the menu before clearing the chat. Extra
                        // entries from the caller's menuItems are appended after it in the same
                        // ColumnScope.
                        DropdownMenuItem(
                            text = { Text("Clear chat") },
                            onClick = { showSettingsMenu.value = false; model.clearChat() }
                        )
                        menuItems()
                    }
                }

                IconButton(onClick = { model.startNewChat() }) {
                    Icon(Icons.Filled.Add, contentDescription = null)
                }
            }

            // Highlight Row
            val pending = model.pendingHighlightQuery
            // The bar needs both a non-null query and at least one match, so a query with zero
            // matches shows nothing. The counter is 1-based: highlightCursor 0 with 3 matches
            // reads "1/3".
            if (pending != null && model.highlightMatchIndices.isNotEmpty()) {
                Row(
                    modifier = Modifier.fillMaxWidth()
                        .padding(horizontal = 8.dp, vertical = 4.dp)
                        .background(brandTeal().copy(alpha = 0.15f), RoundedCornerShape(8.dp))
                        .padding(horizontal = 8.dp, vertical = 4.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text(
                        text = "\"${model.pendingHighlightQuery}\"  ${model.highlightCursor + 1}/${model.highlightMatchIndices.size}",
                        modifier = Modifier.weight(1f),
                        color = brandTeal(),
                        maxLines = 1,
                        style = MaterialTheme.typography.bodySmall
                    )
                    // Previous and next both receive the shared scope and the same listState that
                    // drives the LazyColumn below.
                    IconButton(onClick = { model.previousHighlight(scope, listState) }, modifier = Modifier.size(28.dp)) {
                        Icon(Icons.Filled.KeyboardArrowUp, contentDescription = null)
                    }
                    IconButton(onClick = { model.nextHighlight(scope, listState) }, modifier = Modifier.size(28.dp)) {
                        Icon(Icons.Filled.KeyboardArrowDown, contentDescription = null)
                    }
                    // Setting the query to null hides this whole row on the next recomposition.
                    IconButton(onClick = { model.pendingHighlightQuery = null }, modifier = Modifier.size(28.dp)) {
                        Icon(Icons.Filled.Close, contentDescription = null)
                    }
                }
            }

            // Main Chat Area
            Box(modifier = Modifier.weight(1f).fillMaxWidth()) {
                // With no messages the example prompts take the list's place. As soon as one
                // message exists, the LazyColumn is shown instead.
                if (model.messages.isEmpty()) {
                    Column(
                        modifier = Modifier.fillMaxSize().padding(24.dp),
                        horizontalAlignment = Alignment.CenterHorizontally,
                        verticalArrangement = Arrangement.Center
                    ) {
                        Text(text = "Start a new chat", color = brandTeal(), style = MaterialTheme.typography.titleMedium)
                        Spacer(Modifier.height(4.dp))
                        Text(
                            text = "Try one of these:",
                            color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.6f),
                            style = MaterialTheme.typography.bodySmall
                        )
                        Spacer(Modifier.height(16.dp))

                        // a new random pick of examples for every chat
                        val examples = remember(model.currentChatId) { EXAMPLE_PROMPT_POOL.shuffled().take(3) }
                        // take(3) yields fewer chips if the pool holds fewer than three prompts.
                        // Each chip sends its prompt with the shared focusRequester and
                        // keyboardController.
                        examples.forEach { prompt ->
                            ExamplePromptChip(prompt, onClick = { model.sendExample(prompt, focusRequester, keyboardController) })
                            Spacer(Modifier.height(8.dp))
                        }
                    }
                } else {
                    val listKey = remember { mutableStateOf(0) }
                    key(listKey.value) {
                        // SelectionContainer wraps the whole list, so text can be selected in the
                        // messages it contains.
                        SelectionContainer {
                            LazyColumn(state = listState, modifier = Modifier.fillMaxSize()) {
                                // Items are keyed by position only. Each row builds a
                                // ConversationMessageItem over model.messages and invokes it with
                                // the item scope and its index.
                                items(model.messages.size) { index ->
                                    ConversationMessageItem(model.messages, model, context, onReply, keyboardController,
                                        focusRequester, replyState, messageSheetTarget, fullscreenPath)(this, index)
                                }
                            }
                        }
                    }
                }
            }

            // Reply section
            if (model.replyToContent != null) {
                Row(
                    modifier = Modifier.fillMaxWidth()
                        .padding(horizontal = 8.dp, vertical = 4.dp)
                        .background(brandTeal().copy(alpha = 0.15f), RoundedCornerShape(8.dp))
                        .padding(horizontal = 8.dp, vertical = 6.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // The text is truncated to 80 characters, with an ellipsis only when it is
                    // longer. For example, 100 characters show the first 80 plus "…", while
                    // exactly 80 show no ellipsis.
                    val replyText = model.replyToContent
                    Text(
                        text = "Replying to: ${replyText?.take(80)}${if ((model.replyToContent?.length ?: 0) > 80) "…" else ""}",
                        modifier = Modifier.weight(1f),
                        color = brandTeal(),
                        maxLines = 2,
                        style = MaterialTheme.typography.bodySmall
                    )
                    TextButton(
                        onClick = { model.clearReply() },
                        contentPadding = PaddingValues(horizontal = 8.dp, vertical = 0.dp)
                    ) {
                        Text("Cancel")
                    }
                }
            }

            // Attachments list
            if (model.queuedAttachments.isNotEmpty()) {
                // Each chip gets its own ConversationListItem over model.queuedAttachments,
                // sharing fullscreenPath.
                LazyRow(
                    modifier = Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 4.dp),
                    horizontalArrangement = Arrangement.spacedBy(6.dp)
                ) {
                    items(model.queuedAttachments.size) { index ->
                        ConversationListItem(model.queuedAttachments, model, fullscreenPath)(this, index)
                    }
                }

                // Every attachment must pass. Images need a vision-capable model, PDFs need PDF
                // input support, and any other MIME type fails outright. A null selected model
                // also fails. For example, one image plus one PDF requires both capabilities.
                val selectedVal = model.selectedModel?.modelValue
                val supported = selectedVal != null && model.queuedAttachments.all { att ->
                    if (att.mimeType.startsWith("image/")) AiServiceSync.isVisionCapable(selectedVal)
                    else if (att.mimeType == "application/pdf") AiServiceSync.supportsPdfInput(selectedVal)
                    else false
                }

                // The count and token hint show only when all files are supported. Otherwise an
                // error-coloured line replaces them.
                Text(
                    text = if (supported) "${model.queuedAttachments.size} attachment(s) • can use significant tokens"
                           else "Selected model doesn't support these files — switch model to send",
                    modifier = Modifier.padding(horizontal = 12.dp, vertical = 2.dp),
                    color = if (supported) MaterialTheme.colorScheme.onSurface.copy(alpha = 0.6f)
                            else MaterialTheme.colorScheme.error,
                    style = MaterialTheme.typography.labelSmall
                )
            }

            // Input bar
            Row(
                modifier = Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 8.dp),
                verticalAlignment = Alignment.Bottom
            ) {
                // The button toggles replyState. Turning it off requests focus on the text field,
                // then shows the keyboard. Turning it on hides the keyboard and clears focus
                // first. The icon shows Close while replyState is true.
                IconButton(
                    onClick = {
                        if (replyState.value) {
                            replyState.value = false
                            focusRequester.requestFocus()
                            keyboardController?.show()
                        } else {
                            keyboardController?.hide()
                            focusManager.clearFocus()
                            replyState.value = true
                        }
                    },
                    modifier = Modifier.size(40.dp)
                ) {
                    Icon(if (replyState.value) Icons.Filled.Close else Icons.Filled.Add, contentDescription = null)
                }

                // read so that the bar recomposes when model capabilities change
                model.capabilityTick
                val modelValue = model.selectedModel?.modelValue
                val visionCapable = modelValue != null && AiServiceSync.isVisionCapable(modelValue)
                val pdfCapable = modelValue != null && AiServiceSync.supportsPdfInput(modelValue)
                // When no model is selected, both checks are false and the attach button inside
                // the field is not drawn.
                val canAttach = visionCapable || pdfCapable

                Surface(
                    modifier = Modifier.weight(1f).heightIn(min = 48.dp),
                    shape = RoundedCornerShape(28.dp),
                    color = MaterialTheme.colorScheme.surfaceContainerHigh
                ) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        if (canAttach) {
                            // The attach button only sets pickState. Whatever watches that flag
                            // does the actual picking.
                            IconButton(onClick = { pickState.value = true }) {
                                Icon(Icons.Filled.Add, contentDescription = null)
                            }
                        }
                        // The field reads and writes model.inputText directly. Its focusRequester
                        // is the one used by the reply toggle and the example prompts.
                        TextField(
                            value = model.inputText,
                            onValueChange = { model.inputText = it },
                            modifier = Modifier.weight(1f).focusRequester(focusRequester)
                        )
                    }
                }

                Spacer(Modifier.width(6.dp))

                // The button counts as active if either the model's flag or canSend is set.
                // Both the tint and enabled follow this combined value. A tap stops only when
                // model.isSending is true; in every other case it calls send().
                val buttonActive = model.isSending || canSend.value
                // An inactive button is grey at 40% alpha, and enabled=false also blocks taps.
                val btnColor = if (buttonActive) brandTeal() else Color.Gray.copy(alpha = 0.4f)

                // The click reads model.isSending when tapped, not the value from the last
                // composition. That decides between stopping and sending.
                Surface(
                    onClick = { if (model.isSending) model.stopSending() else model.sendMessage() },
                    modifier = Modifier.padding(bottom = 4.dp).size(48.dp),
                    enabled = buttonActive,
                    shape = CircleShape,
                    color = btnColor
                ) {
                    Box(contentAlignment = Alignment.Center) {
                        // The spinner follows model.isSending alone. If only canSend is set,
                        // the send icon stays visible on the teal button.
                        if (model.isSending) {
                            CircularProgressIndicator(modifier = Modifier.size(20.dp), color = Color.White, strokeWidth = 2.dp)
                        } else {
                            Icon(Icons.AutoMirrored.Filled.Send, contentDescription = null, tint = Color.White)
                        }
                    }
                }
            }
        }
    }
}
