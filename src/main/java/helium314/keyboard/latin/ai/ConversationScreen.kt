/*
 * Builds the AI chat screen around one ChatViewModel. Remembered flags and nullable targets drive
 * the body, the history drawer, the chat, message and attachment sheets, and the edit, rename,
 * bulk delete and system prompt dialogs. Each sheet or dialog shows while its state is set and
 * closes when false or null is written back, so opening one means setting that state. A camera
 * photo is copied into the chat's folder under noBackupFilesDir. ingestRawFile copies a file as
 * is, and ingestImageFile stores a downscaled JPEG. The remaining functions render messages,
 * turning triple backtick fences into code blocks and highlighting search matches, and wrap scroll
 * and model refresh calls as coroutine bodies.
 */
package helium314.keyboard.latin.ai

import android.content.ClipData
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.compose.BackHandler
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.currentComposer
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import androidx.lifecycle.viewmodel.compose.viewModel
import helium314.keyboard.compat.androidx.compose.runtime.invokeComposable
import helium314.keyboard.settings.screens.brandTeal
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.File

/** Prompts an empty chat offers, three at a time. */
val EXAMPLE_PROMPT_POOL = listOf(
    "Explain how a rainbow forms",
    "Write a short poem about autumn",
    "Give me three ideas for a quick dinner",
    "Summarize the plot of Hamlet in five sentences",
    "How do I politely decline a meeting?",
    "What is the difference between a virus and a bacterium?",
)

/**
 * The AI chat: the screen body (ConversationScreenBody), the history drawer,
 * the message, chat and attachment sheets and the dialogs they open.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Suppress("UNCHECKED_CAST")
@Composable
fun ConversationScreen(onClose: () -> Unit, onLaunch: (Intent) -> Unit, launchIntent: LaunchIntent, onReset: () -> Unit) {
    // viewModel returns the same instance across recompositions of this owner. The factory reads
    // the Application from the creation extras and throws if it is missing.
    val model: ChatViewModel = viewModel { ChatViewModel(this[ViewModelProvider.AndroidViewModelFactory.APPLICATION_KEY]!!) }
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val listState = rememberLazyListState()
    val keyboardController = LocalSoftwareKeyboardController.current
    val focusManager = LocalFocusManager.current
    val focusRequester = remember { FocusRequester() }
    // Each flag lives in remember, so it survives recomposition and resets only when the screen
    // leaves composition.
    val showMenu = remember { mutableStateOf(false) }
    val showAttachMenu = remember { mutableStateOf(false) }
    val showSettingsMenu = remember { mutableStateOf(false) }
    val pickState = remember { mutableStateOf(false) }
    // the header's search button opens the history drawer with its chat search
    val drawerState = remember(model) { object : MutableState<Boolean> {
        /**
         * Reads and writes go straight to model.drawerOpen, so the flag lives in the view model,
         * and the drawer check further down sees the same value. component2 also writes through
         * this setter.
         */
        override var value: Boolean
            get() = model.drawerOpen
            set(v) { model.drawerOpen = v }
        override fun component1() = value
        override fun component2(): (Boolean) -> Unit = { value = it }
    } }
    // derivedStateOf reruns the action only when state it reads changes. Its result must be a
    // Boolean, or the cast throws. Because it is keyed on model, a new view model gets a new
    // derived state.
    val canSend = remember(model) { derivedStateOf { ChatViewModelActions(model, 9)() as Boolean } }
    // Each nullable target opens its sheet or dialog further down while it is non-null. Writing
    // null closes it.
    val messageSheetTarget = remember { mutableStateOf<Int?>(null) }
    val editingIndex = remember { mutableStateOf<Int?>(null) }
    val editText = remember { mutableStateOf<String?>(null) }
    val fullscreenPath = remember { mutableStateOf<String?>(null) }
    val chatSheetTarget = remember { mutableStateOf<ConversationStore.ChatMeta?>(null) }
    val renameTarget = remember { mutableStateOf<ConversationStore.ChatMeta?>(null) }
    val selectionMode = remember { mutableStateOf(false) }
    // This is a snapshot list, so adding or clearing ids recomposes the selected count in the
    // drawer.
    val selectedChatIds = remember { mutableStateListOf<String>() }
    val confirmBulkDelete = remember { mutableStateOf(false) }
    val editingSystem = remember { mutableStateOf(false) }
    val systemDraft = remember { mutableStateOf("") }
    val keyboardVisible = remember { mutableStateOf(false) }

    // The media picker allows at most 4 items. The two handlers differ only in kind: 0 for visual
    // media and 1 for documents.
    val mediaLauncher = rememberLauncherForActivityResult(ActivityResultContracts.PickMultipleVisualMedia(4), PickedFilesImportHandler(model, context, scope, 0))
    val pdfLauncher = rememberLauncherForActivityResult(ActivityResultContracts.OpenMultipleDocuments(), PickedFilesImportHandler(model, context, scope, 1))
    // the camera writes into a temp file; a taken photo is copied into the chat's folder and queued
    val pendingPhoto = remember { mutableStateOf<File?>(null) }
    // pendingPhoto is cleared first, so a later result cannot reuse the same temp file. Without a
    // pending file or a current chat id, the callback returns. A taken photo goes to
    // conversations/<chat id>/img_<uuid>.jpg, and a cancelled shot has its temp file deleted.
    val cameraLauncher = rememberLauncherForActivityResult(ActivityResultContracts.TakePicture()) { taken ->
        val tmp = pendingPhoto.value ?: return@rememberLauncherForActivityResult
        pendingPhoto.value = null
        val chatDir = File(File(context.noBackupFilesDir, "conversations"), model.currentChatId ?: return@rememberLauncherForActivityResult)
        if (taken) scope.launch { CameraIngestAction(context, tmp, File(chatDir, "img_${java.util.UUID.randomUUID()}.jpg"), model)() } else tmp.delete()
    }

    // Keyed on launchIntent, so a new intent restarts the effect. A reminder switches to its chat
    // before appendReminderMessage, which is passed no chat id. It then refreshes unread state and
    // calls onReset last.
    LaunchedEffect(launchIntent) {
        if (launchIntent is LaunchIntent.Reminder) {
            model.switchChat(launchIntent.chatId, null)
            ReminderIntentAction(context, launchIntent, 0)()
            model.appendReminderMessage(launchIntent.detail, launchIntent.reminderId)
            refreshUnreadState(model)
            onReset()
        }
    }
    // A new searchQuery restarts this effect and cancels the running one. A debounceSearch for an
    // older query is therefore cancelled while it is still suspended.
    LaunchedEffect(model.searchQuery) { model.debounceSearch() }
    // Back is handled by HandleCloseAction with kind 0, which is given the queued attachments, the
    // model, onClose and the menu flag.
    BackHandler(onBack = HandleCloseAction(model.queuedAttachments as SnapshotStateList<Any?>, model, onClose, showMenu, 0))
    // Mode 0 scrolls whenever the number of messages changes. Mode 1, below, scrolls whenever the
    // value returned by the selector 10 action changes.
    LaunchedEffect(model.messages.size) { scrollConversation(0, listState, model) }
    LaunchedEffect(ChatViewModelActions(model, 10)()) { scrollConversation(1, listState, model) }

    Box(Modifier.fillMaxSize().background(MaterialTheme.colorScheme.surface)) {
        // ConversationScreenBody returns a composable that the trailing () invokes at once. The
        // lambda passed to it supplies extra settings menu entries.
        ConversationScreenBody(
            model, onClose, model.queuedAttachments, showMenu, drawerState, showAttachMenu, showSettingsMenu, scope,
            listState, keyboardController, focusRequester, keyboardVisible, context,
            ConversationFocusAction(model, focusRequester, keyboardController, keyboardVisible), messageSheetTarget, fullscreenPath,
            focusManager, pickState, canSend,
        ) {
            // The system prompt item closes the settings menu before SystemPromptAction kind 1
            // runs with the draft and the dialog flag.
            DropdownMenuItem(text = { Text("System prompt") }, leadingIcon = { ConversationIcons(model, 5)(currentComposer, 0) }, onClick = {
                showSettingsMenu.value = false
                SystemPromptAction(1, systemDraft, editingSystem, model)()
            })
            ConversationControls(model, 1)(this, currentComposer, 0)
        }()

        // The drawer is drawn after the body in the same Box, so it lies on top.
        // ConversationControls kind 0 comes before the 300-wide panel, so the panel covers it.
        if (model.drawerOpen) {
            ConversationControls(model, 0)(this, currentComposer, 0)
            Surface(Modifier.fillMaxHeight().width(300.dp), color = MaterialTheme.colorScheme.surfaceContainer) {
                Column(Modifier.padding(top = 24.dp)) {
                    Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp), verticalAlignment = Alignment.CenterVertically) {
                        Text("Chats", Modifier.weight(1f), color = brandTeal(), style = MaterialTheme.typography.titleLarge)
                        TextButton(onClick = ChatViewModelActions(model, 5) as () -> Unit) { Text("New chat") }
                    }
                    // Typing writes model.searchQuery, which restarts the debounce effect above.
                    OutlinedTextField(model.searchQuery, { model.searchQuery = it }, Modifier.fillMaxWidth().padding(horizontal = 12.dp),
                        placeholder = { Text("Search chats") }, singleLine = true,
                        trailingIcon = { ConversationIcons(model, 1)(currentComposer, 0) })
                    // The selection bar shows only in selection mode. Cancel empties the selection
                    // and leaves the mode.
                    if (selectionMode.value) Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp), verticalAlignment = Alignment.CenterVertically) {
                        Text("${selectedChatIds.size} selected", Modifier.weight(1f))
                        TextButton(onClick = { confirmBulkDelete.value = true }) { Text("Delete") }
                        TextButton(onClick = { selectedChatIds.clear(); selectionMode.value = false }) { Text("Cancel") }
                    }
                    // now is read once per composition and handed to every row, so all rows
                    // compare against the same moment.
                    val chats = ChatViewModelActions(model, 8)() as List<ConversationStore.ChatMeta>
                    val now = System.currentTimeMillis()
                    LazyColumn(Modifier.weight(1f)) {
                        // Rows are keyed by chat id, so a row keeps its state when the list
                        // reorders or a chat is removed.
                        items(chats.size, key = { chats[it].id }) { i ->
                            ConversationChatItem(chats[i], model, selectedChatIds, selectionMode, chatSheetTarget, now)
                        }
                    }
                }
            }
        }
    }

    // Every entry closes the sheet by clearing chatSheetTarget. Open switches chat in the view
    // model's scope and passes the search query only when it isn't blank, otherwise null.
    chatSheetTarget.value?.let { meta ->
        ModalBottomSheet(onDismissRequest = { chatSheetTarget.value = null }) {
            Column(Modifier.padding(bottom = 24.dp)) {
                Text(meta.title, Modifier.padding(horizontal = 24.dp, vertical = 8.dp), style = MaterialTheme.typography.titleMedium)
                SheetRow("Open") { chatSheetTarget.value = null; model.viewModelScope.launch { model.switchChat(meta.id, model.searchQuery.takeIf { it.isNotBlank() }) } }
                SheetRow("Rename") { chatSheetTarget.value = null; renameTarget.value = meta }
                SheetRow(if (meta.pinned) "Unpin" else "Pin", ChatDeletePinAction(model, meta, chatSheetTarget, 1))
                // Select enters selection mode with this chat already selected.
                SheetRow("Select") { chatSheetTarget.value = null; selectionMode.value = true; selectedChatIds.add(meta.id) }
                SheetRow("Delete", ChatDeletePinAction(model, meta, chatSheetTarget, 0))
            }
        }
    }
    // The ids are copied into a list before the selection is cleared, because the delete coroutine
    // runs later. The second argument is true when the open chat is among them.
    if (confirmBulkDelete.value) AlertDialog(
        onDismissRequest = { confirmBulkDelete.value = false },
        title = { CountMessageText(selectedChatIds.size, 1)(currentComposer, 0) },
        text = { CountMessageText(selectedChatIds.size, 2)(currentComposer, 0) },
        confirmButton = { TextButton(onClick = {
            val ids = selectedChatIds.toList()
            model.viewModelScope.launch { model.bulkDeleteChatsAndRefresh(ids, model.currentChatId in ids) }
            selectedChatIds.clear()
            selectionMode.value = false
            confirmBulkDelete.value = false
        }) { Text("Delete") } },
        dismissButton = { TextButton(onClick = { confirmBulkDelete.value = false }) { Text("Cancel") } },
    )
    // The title state is keyed on meta, so each new target starts from its own title. Save is
    // disabled for a blank title and stores it trimmed, so "  Notes " becomes "Notes".
    renameTarget.value?.let { meta ->
        val title = remember(meta) { mutableStateOf(meta.title) }
        AlertDialog(
            onDismissRequest = { renameTarget.value = null },
            title = { Text("Rename chat") },
            text = { OutlinedTextField(title.value, { title.value = it }, singleLine = true) },
            confirmButton = { TextButton(onClick = {
                renameTarget.value = null
                model.viewModelScope.launch { model.renameChatTitle(meta.id, title.value.trim()) }
            }, enabled = title.value.isNotBlank()) { Text("Save") } },
            dismissButton = { TextButton(onClick = { renameTarget.value = null }) { Text("Cancel") } },
        )
    }
    // The target index may no longer exist once messages change. getOrNull then gives null and the
    // target is cleared, so with 5 messages a target of 7 closes the sheet instead of showing it.
    messageSheetTarget.value?.let { idx ->
        val message = model.messages.getOrNull(idx)
        if (message == null) messageSheetTarget.value = null
        else ModalBottomSheet(onDismissRequest = { messageSheetTarget.value = null }) {
            MessageActionsSheetContent(message, model, idx, context, editingIndex as MutableState<Int>, editText,
                messageSheetTarget as MutableState<Any?>).invoke(this)
        }
    }
    // A null editText shows as an empty field. Resend is handled by IndexedItemAction, which gets
    // the index, the draft and the editing flag.
    editingIndex.value?.let { idx ->
        AlertDialog(
            onDismissRequest = { editingIndex.value = null },
            title = { Text("Edit message") },
            text = { OutlinedTextField(editText.value.orEmpty(), { editText.value = it }) },
            confirmButton = { TextButton(onClick = IndexedItemAction(idx, editText, editingIndex, model)) { Text("Resend") } },
            dismissButton = { TextButton(onClick = { editingIndex.value = null }) { Text("Cancel") } },
        )
    }
    // Save runs SystemPromptAction kind 0. The settings menu item runs kind 1 with the same draft
    // and flag.
    if (editingSystem.value) {
        AlertDialog(
            onDismissRequest = { editingSystem.value = false },
            title = { Text("System prompt") },
            text = { OutlinedTextField(systemDraft.value, { systemDraft.value = it }, placeholder = { Text("How should the model answer in this chat?") }) },
            confirmButton = { TextButton(onClick = SystemPromptAction(0, systemDraft, editingSystem, model)) { Text("Save") } },
            dismissButton = { TextButton(onClick = { editingSystem.value = false }) { Text("Cancel") } },
        )
    }
    if (pickState.value) {
        // With no selected model the value is empty, and it is still passed to the PDF and vision
        // checks. Both launcher actions are given pickState.
        val modelValue = model.selectedModel?.modelValue.orEmpty()
        ModalBottomSheet(onDismissRequest = { pickState.value = false }) {
            AttachmentSheetContent(
                AiServiceSync.supportsPdfInput(modelValue),
                LauncherMenuAction(pdfLauncher as ManagedActivityResultLauncher<Any, Any?>, pickState as MutableState<Any?>, 1),
                AiServiceSync.isVisionCapable(modelValue),
                LauncherMenuAction(mediaLauncher as ManagedActivityResultLauncher<Any, Any?>, pickState as MutableState<Any?>, 0),
                {
                    pickState.value = false
                    // A chat id is made first when none exists, because the camera callback needs
                    // currentChatId to build its target folder and returns without one.
                    if (model.currentChatId == null) model.currentChatId = java.util.UUID.randomUUID().toString()
                    // The temp file goes into cacheDir/camera_temp, which is created if needed,
                    // under a random name.
                    val photo = File(File(context.cacheDir, "camera_temp").apply { mkdirs() }, "shot_${java.util.UUID.randomUUID()}.jpg")
                    try {
                        // pendingPhoto is set only after getUriForFile succeeds. Any exception
                        // from getting the URI or launching the camera shows a toast instead.
                        val uri = androidx.core.content.FileProvider.getUriForFile(context, context.getString(helium314.keyboard.R.string.chat_file_provider_authority), photo)
                        pendingPhoto.value = photo
                        cameraLauncher.launch(uri)
                    } catch (e: Exception) {
                        android.widget.Toast.makeText(context, "Camera not available", android.widget.Toast.LENGTH_SHORT).show()
                    }
                },
            )(this)
        }
    }
    fullscreenPath.value?.let { path -> FullscreenImageDialog(path) { fullscreenPath.value = null } }
}

/** Leaving the chat: drops the queued attachments, closes the menu, then closes the screen. */
fun conversationScreenHandleClose(queuedAttachments: SnapshotStateList<Any?>, viewModel: ChatViewModel, onClose: () -> Unit, menuState: MutableState<Boolean>) {
    // The order is fixed: the queue is emptied and the menu closed before onClose runs.
    queuedAttachments.clear()
    menuState.value = false
    onClose()
}

@Composable
private fun SheetRow(label: String, onClick: () -> Unit) {
    // clickable comes before padding, so the padded area is part of the touch target.
    Text(label, Modifier.fillMaxWidth().clickable(onClick = onClick).padding(horizontal = 24.dp, vertical = 16.dp), style = MaterialTheme.typography.bodyLarge)
}

/** The import picker task: copies the picked files into the chat's folder and queues them. */
internal fun pickedFilesImportTask(uris: List<Uri>, vm: ChatViewModel, dir: File, context: Context, completion: Any?, kind: Int):
    suspend CoroutineScope.() -> Unit = AttachmentImportTask(kind, uris, vm, dir, context)

/** Copies [uri] to [target]; false when it can't be read. */
fun ingestRawFile(context: Context, uri: Uri, target: File): Boolean = try {
    target.parentFile?.mkdirs()
    context.contentResolver.openInputStream(uri)!!.use { input -> target.outputStream().use { input.copyTo(it) } }
    true
} catch (_: Exception) { target.delete(); false }

/** Stores the image at [uri] as a JPEG of at most 1600 px a side; false when it isn't an image. */
fun ingestImageFile(context: Context, uri: Uri, target: File): Boolean = try {
    // A bounds-only decode reads the size without loading pixels. The sample size doubles until
    // the longer side divided by it is at most 1600. For 4000x3000 that gives 2000 at 2, then 1000
    // at 4, so the bitmap decodes at 1000x750.
    val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
    context.contentResolver.openInputStream(uri)!!.use { BitmapFactory.decodeStream(it, null, bounds) }
    var sample = 1
    while (maxOf(bounds.outWidth, bounds.outHeight) / sample > 1600) sample *= 2
    // If the size can't be read, outWidth and outHeight are -1 and sample stays 1. The decode then
    // gives null, !! throws, and the function returns false.
    val bitmap = context.contentResolver.openInputStream(uri)!!.use { BitmapFactory.decodeStream(it, null, BitmapFactory.Options().apply { inSampleSize = sample }) }
    target.parentFile?.mkdirs()
    // The function's result is the Boolean from compress, at JPEG quality 85.
    bitmap!!.let { b -> target.outputStream().use { b.compress(Bitmap.CompressFormat.JPEG, 85, it) } }
} catch (_: Exception) { target.delete(); false }

/**
 * The bitmap is remembered per path only, so a different maxPx for the same path keeps the first
 * result. It uses the same doubling as ingestImageFile: a 1000 px image with maxPx 256 decodes at
 * sample 4, giving 250 px. decodeFile gives null for a missing or undecodable file.
 */
@Composable
fun rememberThumbnailBitmap(path: String, maxPx: Int = 2048): Bitmap? = remember(path) {
    val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
    BitmapFactory.decodeFile(path, bounds)
    var sample = 1
    while (maxOf(bounds.outWidth, bounds.outHeight) / sample > maxPx) sample *= 2
    BitmapFactory.decodeFile(path, BitmapFactory.Options().apply { inSampleSize = sample })
}

@Composable
fun ExamplePromptChip(prompt: String, onClick: () -> Unit) {
    // The chip uses brand teal at 12% alpha behind onSurface text.
    Surface(onClick = onClick, shape = RoundedCornerShape(16.dp), color = brandTeal().copy(alpha = 0.12f)) {
        Text(prompt, Modifier.padding(horizontal = 14.dp, vertical = 8.dp), color = MaterialTheme.colorScheme.onSurface)
    }
}

/** One attachment choice of the attach sheet: a coloured square with a symbol, its label below. */
@Composable
fun AttachmentTile(symbol: String, label: String, color: Color, onClick: () -> Unit) {
    Column(Modifier.clickable(onClick = onClick), horizontalAlignment = Alignment.CenterHorizontally) {
        // The tile is a 56-size rounded square with the symbol centred in white and the label
        // below it.
        Box(Modifier.size(56.dp).background(color, RoundedCornerShape(16.dp)), contentAlignment = Alignment.Center) {
            Text(symbol, style = MaterialTheme.typography.titleLarge, color = Color.White)
        }
        Text(label, Modifier.padding(top = 6.dp), style = MaterialTheme.typography.labelMedium)
    }
}

/** A queued or sent attachment: the image, or a PDF label; a tap shows it full screen. */
@Composable
fun AttachmentThumb(localPath: String, size: Dp, onOpenFullscreen: () -> Unit, mimeType: String, onClear: (() -> Unit)? = null) {
    // Only image MIME types are decoded, capped at 256 px a side. Other types show PDF for
    // application/pdf and File otherwise. The ✕ appears only when onClear is given and sits at the
    // top end over the thumbnail.
    Box(Modifier.size(size)) {
        val bitmap = if (mimeType.startsWith("image/")) rememberThumbnailBitmap(localPath, 256) else null
        Box(Modifier.fillMaxSize().background(MaterialTheme.colorScheme.surfaceVariant, RoundedCornerShape(8.dp)).clickable(onClick = onOpenFullscreen),
            contentAlignment = Alignment.Center) {
            if (bitmap != null) Image(bitmap.asImageBitmap(), "attachment", Modifier.fillMaxSize())
            else Text(if (mimeType == "application/pdf") "PDF" else "File", style = MaterialTheme.typography.labelLarge)
        }
        if (onClear != null) Text("✕", Modifier.align(Alignment.TopEnd).background(Color.Black.copy(alpha = 0.6f), RoundedCornerShape(8.dp))
            .clickable(onClick = onClear).padding(horizontal = 5.dp), color = Color.White)
    }
}

/** The image at [path] full screen (ImagePreviewContent's overlay); a tap closes it. */
@Composable
fun FullscreenImageDialog(path: String, onDismiss: () -> Unit) {
    // usePlatformDefaultWidth = false lets the dialog take the full width instead of the platform
    // dialog width.
    Dialog(onDismissRequest = onDismiss, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        ImagePreviewContent(path, onDismiss)(currentComposer, 0)
    }
}

/** The forms with the composer passed explicitly (JVM names apart from the composables'). */
@JvmName("fullscreenImageDialogWithComposer")
fun FullscreenImageDialog(path: String, onDismiss: () -> Unit, composer: Composer, changed: Int) =
    invokeComposable(composer) { FullscreenImageDialog(path, onDismiss) }

/**
 * This form runs the composable inside invokeComposable with the composer it is given.
 */
@JvmName("examplePromptChipWithComposer")
fun ExamplePromptChip(prompt: String, onClick: () -> Unit, composer: Composer, changed: Int) =
    invokeComposable(composer) { ExamplePromptChip(prompt, onClick) }

/**
 * This form always uses the default maxPx of 2048, whatever the other arguments are.
 */
fun rememberThumbnailBitmap(changed: Int, default: Int, composer: Composer, path: String): Bitmap? =
    invokeComposable(composer) { rememberThumbnailBitmap(path) }

/** A code block: dark box with the language, a copy button and the code (codeBlockContentLambda). */
@Composable
fun CodeBlockView(code: String, highlight: String, onCopy: (String) -> Unit, language: String) {
    // The code block sits on a fixed dark colour with rounded corners. Its content is the lambda
    // from codeBlockContentLambda, invoked at once.
    Surface(Modifier.padding(vertical = 4.dp), shape = RoundedCornerShape(8.dp), color = Color(0xFF263238)) {
        codeBlockContentLambda(code, highlight, language, onCopy)()
    }
}

/** [text] with each case-insensitive occurrence of [query] highlighted. */
fun applyHighlight(text: AnnotatedString, query: String?, color: Color = Color(0x66FFC107)): AnnotatedString {
    // A null or blank query returns the text unchanged. After each match the search resumes at the
    // match's end, so matches never overlap. "Cat cat" with "cat" marks 0 to 3 and 4 to 7, and
    // "aaa" with "aa" marks only 0 to 2.
    if (query.isNullOrBlank()) return text
    return buildAnnotatedString {
        append(text)
        var i = text.text.indexOf(query, ignoreCase = true)
        while (i >= 0) { addStyle(SpanStyle(background = color), i, i + query.length); i = text.text.indexOf(query, i + query.length, ignoreCase = true) }
    }
}

/**
 * One message: the text (find-in-chat matches highlighted), its attachments and the actions under an answer.
 * ⋯ opens the message sheet (edit & resend, copy, delete).
 */
@Composable
fun MessageBubble(
    message: UiMessage, groupedWithPrevious: Boolean, highlightQuery: String?, canRetry: Boolean, onRetry: () -> Unit,
    onCopy: (ClipData) -> Unit, onReply: (String) -> Unit, onSend: (String) -> Unit, onLongPress: () -> Unit,
    onOpenAttachment: (String) -> Unit, onRegenerate: (() -> Unit)?,
) {
    // User messages align to the end and all others to the start. A grouped bubble drops the 6 top
    // gap.
    val isUser = message.role == "user"
    Column(Modifier.fillMaxWidth().padding(top = if (groupedWithPrevious) 0.dp else 6.dp), horizontalAlignment = if (isUser) Alignment.End else Alignment.Start) {
        // The model label heads only the first non-user bubble of a group, and only when it isn't
        // empty.
        if (!isUser && !groupedWithPrevious && message.modelLabel.isNotEmpty())
            Text(message.modelLabel, style = MaterialTheme.typography.labelSmall, color = brandTeal())
        if (message.attachments.isNotEmpty()) Row {
            // Each thumbnail opens full screen through onOpenAttachment with its own path.
            message.attachments.forEach { a -> AttachmentThumb(a.path, 72.dp, { onOpenAttachment(a.path) }, a.mimeType); Spacer(Modifier.width(4.dp)) }
        }
        Surface(
            shape = RoundedCornerShape(14.dp),
            color = when { message.isError -> MaterialTheme.colorScheme.errorContainer; isUser -> brandTeal().copy(alpha = 0.18f); else -> MaterialTheme.colorScheme.surfaceContainerHigh },
        ) {
            Column(Modifier.padding(horizontal = 12.dp, vertical = 8.dp)) {
                // ``` fences: the text between them shows as a code block with its language and a copy button
                val parts = (if (message.isPending && message.content.isEmpty()) "…" else message.content).split("```")
                // Splitting on triple backticks puts fenced text at odd indices. "a```kt\nx\n```b"
                // gives a, kt\nx\n and b, and part 1 becomes a block with language kt and code x.
                // An odd last part has no closing fence and shows as text. Blank parts are dropped
                // unless there is only one, so an empty message still gets a Text.
                parts.forEachIndexed { i, part ->
                    if (i % 2 == 1 && i < parts.lastIndex) CodeBlockView(part.substringAfter('\n').trimEnd(), highlightQuery.orEmpty(),
                        { code -> onCopy(ClipData.newPlainText("code", code)) }, part.substringBefore('\n').trim())
                    else if (part.isNotBlank() || parts.size == 1) Text(applyHighlight(AnnotatedString(part.trim('\n')), highlightQuery),
                        color = if (message.isError) MaterialTheme.colorScheme.onErrorContainer else MaterialTheme.colorScheme.onSurface)
                }
            }
        }
        // Actions are hidden while the message is pending. canRetry takes precedence, and
        // otherwise a given onRegenerate is offered under the same Retry label. The token count
        // shows only when it is known.
        if (!message.isPending) Row(verticalAlignment = Alignment.CenterVertically) {
            // The tint is passed on as the colour's packed Long value.
            val tint = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.6f).value.toLong()
            @Composable fun Action(label: String, glyph: Int, onClick: () -> Unit) =
                TextButton(onClick = onClick, modifier = Modifier.semantics { contentDescription = label }) { MessageActionGlyph(tint, glyph)(currentComposer, 0) }
            Action("Copy", 1) { onCopy(ClipData.newPlainText("message", message.content)) }
            Action("Reply", 0) { onReply(message.content) }
            // ⋯ runs onLongPress, which the row item uses to open the message sheet for its index.
            TextButton(onClick = onLongPress) { Text("⋯") }
            if (canRetry) Action("Retry", 2, onRetry)
            else if (onRegenerate != null) Action("Retry", 2, onRegenerate)
            message.tokenCount?.let { Text("$it tokens", style = MaterialTheme.typography.labelSmall, color = Color.Gray) }
        }
    }
}

/** Scrolls the message list (see scrollConversation for the modes) as a coroutine body. */
@Suppress("FunctionName")
internal fun scrollConversationTask(listState: androidx.compose.foundation.lazy.LazyListState, vm: ChatViewModel, completion: Any?, mode: Int):
    suspend CoroutineScope.() -> Unit = { scrollConversation(mode, listState, vm) }

/** Opening the model menu: checks whether Ollama answers and lists the models again. */
@Suppress("FunctionName")
internal fun refreshOllamaModelsTask(model: ChatViewModel, completion: Any?, kind: Int):
    suspend CoroutineScope.() -> Unit = { withContext(Dispatchers.Main) { model.refreshOllamaModels() } }
