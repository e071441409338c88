/*
 * Holds the Compose-observable state of an AI chat screen: messages, saved chat metadata, the open
 * chat's settings, model choice, queued attachments and Ollama status. sendMessage adds the user
 * message, then request builds the history from finished messages, appends a pending assistant
 * message and runs a ChatTransport on the IO dispatcher. Its chunk, finish and error callbacks
 * each post back to the main dispatcher. isSending and activeCancelHandle tie the running request
 * to stopSending, and a failed request saves the chat through persistCurrentChat. switchChat loads
 * a saved chat through chatContentCache, resets the per-chat state and can mark search matches for
 * highlighting.
 */
package helium314.keyboard.latin.ai

import android.app.Application
import android.content.Context
import android.content.SharedPreferences
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import helium314.keyboard.latin.utils.prefs
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.File

/** State and actions of the AI chat; the ChatViewModel* and other files of this package hold most of its bodies. */
class ChatViewModel(application: Application) : AndroidViewModel(application) {
    /**
     * The application context, so keeping it in the view model does not hold on to an Activity.
     */
    val appContext: Context = application.applicationContext
    val prefs: SharedPreferences = appContext.prefs()

    val messages = mutableStateListOf<UiMessage>()
    val chatList = mutableStateListOf<ConversationStore.ChatMeta>()
    /**
     * A concurrent map because switchChat reads and fills it from the IO dispatcher.
     */
    val chatContentCache: MutableMap<String, ConversationStore.StoredChat> = java.util.concurrent.ConcurrentHashMap()
    var searchQuery by mutableStateOf("")
    /**
     * Null means no search is active; ChatViewModelActions kind 8 then keeps every chat in the
     * list.
     */
    var searchMatchIds by mutableStateOf<Set<String>?>(null)

    var currentChatId by mutableStateOf<String?>(null)
    var currentChatTitle by mutableStateOf<String?>(null)
    /**
     * A plain field rather than Compose state, so changing it triggers no recomposition.
     */
    var currentChatCreatedAt = 0L
    var currentChatPinned by mutableStateOf(false)
    var currentChatSystemPrompt by mutableStateOf("")
    var currentChatTemperature by mutableStateOf<Float?>(null)

    var selectedModel by mutableStateOf<ModelItem?>(null)
    val allModels = mutableStateListOf<ModelItem>()
    val queuedAttachments = mutableStateListOf<QueuedAttachment>()

    var isSending by mutableStateOf(false)
    /**
     * Replaced on every request; failPendingMessage clears it only if it is still the same handle,
     * so an older request ending late cannot drop a newer one's handle.
     */
    var activeCancelHandle: AiCancelRegistry.CancelHandle? = null
    var inputText by mutableStateOf("")
    var replyToContent by mutableStateOf<String?>(null)

    var pendingHighlightQuery by mutableStateOf<String?>(null)
    var highlightMatchIndices by mutableStateOf<List<Int>>(emptyList())
    var highlightCursor by mutableIntStateOf(0)

    var drawerOpen by mutableStateOf(false)
    var modelMenuExpanded by mutableStateOf(false)
    var ollamaReachable by mutableStateOf(false)
    var isOllamaThinking by mutableStateOf(false)
    var ollamaCapabilitiesChanged by mutableStateOf(false)
    var capabilityTick by mutableIntStateOf(0)
    var unreadChatIds by mutableStateOf<Set<String>>(emptySet())
    var unreadHasUnscoped by mutableStateOf(false)

    init {
        initModelSelection()
        startOllamaSearch()
        // Launched rather than awaited, so construction does not wait on storage; unread state is
        // refreshed only after the chat list has loaded.
        viewModelScope.launch { refreshChatListSync(); refreshUnreadState(this@ChatViewModel) }
    }

    fun selectModel(item: ModelItem) {
        selectedModel = item
        // The stored value is modelValue, the same string switchChat matches against allModels.
        prefs.edit().putString("ai_conversation_model", item.modelValue).apply()
        startOllamaSearch()
    }

    /** Sends [text] (the composer's text by default) with the queued attachments to the selected model. */
    fun sendMessage(text: String = inputText) {
        val model = selectedModel ?: return
        // Blank text is accepted when attachments are queued; failPendingMessage then saves the
        // chat under the text "Image".
        if (isSending || (text.isBlank() && queuedAttachments.isEmpty())) return
        val reply = replyToContent
        // Quotes each reply line, e.g. reply "a\nb" and text " hi " give "> a\n> b\n\nhi".
        val content = if (reply != null) reply.lines().joinToString("\n") { "> $it" } + "\n\n" + text.trim() else text.trim()
        val attachments = queuedAttachments.map { AiServiceSync.MessageAttachment(it.localPath, it.mimeType) }
        // The composer is emptied only when the sent text equals it, so a prompt from sendExample
        // leaves a different draft in place.
        if (text == inputText) inputText = ""
        queuedAttachments.clear()
        replyToContent = null
        // Added before request runs, so the history that request builds includes this message.
        messages.add(UiMessage("user", content, "", false, false, attachments = attachments))
        request(model, content)
    }

    fun sendExample(prompt: String, focusRequester: FocusRequester, keyboard: SoftwareKeyboardController?) {
        keyboard?.hide()
        sendMessage(prompt)
    }

    /** Streams the answer to the messages so far into a new pending assistant message. */
    private fun request(model: ModelItem, userText: String) {
        // Pending and error messages are skipped, so the model never sees earlier error texts; the
        // new placeholder is added only after this list is built.
        val history = buildList {
            for (m in messages) if (!m.isPending && !m.isError) add(AiServiceSync.ChatMessage(m.role, m.content, m.attachments))
        }
        messages.add(UiMessage("assistant", "", model.displayName, true, false))
        isSending = true
        val handle = AiCancelRegistry.CancelHandle()
        activeCancelHandle = handle
        // Passed to failPendingMessage so an error from these model prefixes is flagged as a local
        // error.
        val isLocal = model.modelValue.startsWith("ollama:") || model.modelValue.startsWith("openai:")
        val transport = ChatTransport(1, currentChatTemperature, currentChatSystemPrompt)
        // The transport runs on the IO dispatcher; every callback relaunches on the main
        // dispatcher so the message list and isSending change there.
        viewModelScope.launch(Dispatchers.IO) {
            transport(history, model.modelValue, prefs,
                { chunk -> viewModelScope.launch(Dispatchers.Main) { appendToPendingMessage(chunk) } },
                { text -> viewModelScope.launch(Dispatchers.Main) { finishPendingMessage(handle, text, userText, model) } },
                { error -> viewModelScope.launch(Dispatchers.Main) { failPendingMessage(handle, error, isLocal, userText, model) } },
                handle)
            // Runs once the transport returns, removing this request's handle from the registry.
            AiCancelRegistry.clear(handle)
        }
    }

    /** An error ends the pending message with the error text; a cancel ("") keeps what arrived. */
    private fun failPendingMessage(handle: AiCancelRegistry.CancelHandle, error: String, isLocal: Boolean, userText: String, model: ModelItem) {
        // The last pending message is the placeholder that request appended.
        val idx = messages.indexOfLast { it.isPending }
        if (idx >= 0) {
            val msg = messages[idx]
            // A non-empty error replaces the content with the error text; a cancel with nothing
            // received removes the placeholder; otherwise the partial answer is kept as final.
            if (error.isNotEmpty()) messages[idx] = msg.copy(content = error, isPending = false, isError = true, isLocalError = isLocal)
            else if (msg.content.isEmpty()) messages.removeAt(idx)
            else messages[idx] = msg.copy(isPending = false)
        }
        if (activeCancelHandle === handle) activeCancelHandle = null
        isSending = false
        // A blank user text, as in an image-only message, is saved with "Image" as the first user
        // text.
        persistCurrentChat(if (userText.isBlank()) "Image" else userText, model.modelValue)
    }

    fun stopSending() {
        val handle = activeCancelHandle ?: return
        // Sets the cancel flag; any open connection is handed to DisconnectRunnable on a new
        // thread, so the caller does not wait on it.
        handle.cancelled?.set(true)
        handle.connection?.let { Thread(DisconnectRunnable(it, 0)).start() }
    }

    /** Drops the last answer (and anything after the last user message) and asks again. */
    fun regenerateLast() {
        val model = selectedModel ?: return
        if (isSending) return
        val idx = messages.indexOfLast { it.role == "user" }
        if (idx < 0) return
        // E.g. roles [user, assistant, user, error] give idx 2; the list is trimmed to size 3 and
        // the request reuses that user message, which stays in the history.
        while (messages.size > idx + 1) messages.removeAt(messages.size - 1)
        request(model, messages[idx].content)
    }

    fun saveTemperature() {
        // Only a chat that already has an id is saved; the empty first user text is passed on to
        // persistCurrentChatBody.
        if (currentChatId != null) persistCurrentChat("", selectedModel?.modelValue ?: "")
    }

    fun startNewChat() {
        // Cancels any running request before the per-chat state is reset.
        stopSending()
        isSending = false
        messages.clear()
        queuedAttachments.clear()
        currentChatId = null
        currentChatTitle = null
        currentChatCreatedAt = 0L
        currentChatPinned = false
        currentChatSystemPrompt = ""
        currentChatTemperature = null
        replyToContent = null
        pendingHighlightQuery = null
        highlightMatchIndices = emptyList()
        drawerOpen = false
    }

    /** Empties the open chat; a saved chat is saved empty. */
    fun clearChat() {
        stopSending()
        messages.clear()
        replyToContent = null
        pendingHighlightQuery = null
        // A chat that was never saved stays unsaved.
        if (currentChatId != null) persistCurrentChat("", selectedModel?.modelValue ?: "")
    }

    fun clearReply() { replyToContent = null }

    fun previousHighlight(scope: CoroutineScope, listState: LazyListState) = HighlightStepAction(this, scope, listState, 0)()
    fun nextHighlight(scope: CoroutineScope, listState: LazyListState) = HighlightStepAction(this, scope, listState, 1)()

    fun removeCarouselAttachment(path: String) {
        queuedAttachments.removeAll { it.localPath == path }
        // Removes every queued entry with this path and also deletes the file itself.
        File(path).delete()
    }
    fun addPdfAttachment(file: File) = queuedAttachments.add(QueuedAttachment(file.absolutePath, "application/pdf"))
    fun addImageAttachment(file: File) = queuedAttachments.add(QueuedAttachment(file.absolutePath, "image/jpeg"))

    suspend fun togglePin(id: String, pinned: Boolean) = togglePinChat(id, pinned)
    suspend fun deleteChat(id: String, isCurrent: Boolean) = deleteChatAndRefresh(id, isCurrent)

    /** Opens a saved chat; with a [query] from the chat search, its matches are highlighted. */
    suspend fun switchChat(id: String, query: String?) {
        // Reads the cache first, else loads the chat and caches it; an unknown id returns here
        // before any current state changes.
        val chat = withContext(Dispatchers.IO) { chatContentCache[id] ?: loadStoredChat(id)?.also { chatContentCache[id] = it } } ?: return
        stopSending()
        isSending = false
        currentChatId = chat.id
        currentChatTitle = chat.title
        currentChatCreatedAt = chat.createdAt
        currentChatPinned = chat.isPinned
        currentChatSystemPrompt = chat.systemPrompt
        currentChatTemperature = chat.temperature
        messages.clear()
        messages.addAll(chat.messages.map { m ->
            UiMessage(m.role, m.content, m.modelLabel, false, m.isError,
                attachments = m.attachments.map { AiServiceSync.MessageAttachment(it.path, it.mimeType) }, tokenCount = m.tokenCount)
        })
        queuedAttachments.clear()
        // If the chat's model is no longer listed, the current selection stays.
        allModels.firstOrNull { it.modelValue == chat.modelValue }?.let { selectedModel = it; startOllamaSearch() }
        drawerOpen = false
        val q = query?.trim()?.lowercase()
        // The highlight keeps the trimmed query in its own case, while matching ignores case, e.g.
        // " Foo " highlights "Foo" and finds messages containing "foo" or "FOO".
        pendingHighlightQuery = q?.let { query.trim() }
        highlightMatchIndices = if (q == null) emptyList() else messages.indices.filter { messages[it].content.lowercase().contains(q) }
        highlightCursor = 0
        // The chat is marked read on the IO dispatcher before the unread state is recomputed.
        withContext(Dispatchers.IO) { markChatRead(chat) }
        refreshUnreadState(this)
    }

    fun persistCurrentChat(firstUserText: String, modelValue: String) {
        // Returns at once; the save runs later in viewModelScope.
        viewModelScope.launch { persistCurrentChatBody(firstUserText, modelValue) }
    }

    suspend fun refreshChatListSync() = refreshChatList(this)
    suspend fun deleteChatOnIo(id: String) = deleteStoredChat(id)
    suspend fun bulkDeleteChatsOnIo(ids: List<String>) = ids.forEach { deleteStoredChat(it) }

    /** Renames a saved chat. */
    fun saveChatTitle(id: String, title: String) {
        // Locks the ConversationStore object so this load, copy and save does not interleave with
        // other code locking the same object.
        synchronized(ConversationStore) {
            ConversationStore.load(appContext, id)?.let { ConversationStore.save(appContext, it.copy(title = title)) }
        }
    }

    /** The reminder a notification opened the chat for; a one-off reminder is done once shown. */
    suspend fun consumeReminder(id: String?): Reminder? =
        id?.let { getReminder(it) }?.also { if (!it.repeat) ReminderStore.delete(appContext, it.id) }

    suspend fun refreshUnscopedReminderState() {
        val (_, unscoped) = collectReminderState()
        // Compose state is assigned on the main dispatcher.
        withContext(Dispatchers.Main) { unreadHasUnscoped = unscoped }
    }

    suspend fun pingOllama() = withContext(Dispatchers.IO) { probeOllama(this@ChatViewModel) }
    suspend fun loadOllamaCapabilities(tag: String) {
        queryOllamaCapabilities(tag)
        withContext(Dispatchers.Main) { bumpCapabilityTick() }
    }

    /** Lists the models again (Ollama and the OpenAI-compatible server) and checks whether Ollama answers. */
    suspend fun refreshOllamaModels() {
        pingOllama()
        val (ollama, openAi) = withContext(Dispatchers.IO) {
            // Both model lists are fetched on the IO dispatcher before merging.
            fetchOllamaModelsCached(prefs, appContext, true) to loadCustomModels(prefs, true)
        }
        // Combines cloud presets, cloud models, Ollama models and OpenAI-compatible models into
        // the model list.
        mergeModelLists(SecureApiKeys.loadCloudPresets(prefs), SecureApiKeys.loadCloudModels(prefs), ollama, openAi)
        startOllamaSearch()
    }
}

/** No Ollama server is configured: nothing is reachable, nothing is loading. */
internal fun resetOllamaState(model: ChatViewModel) {
    model.ollamaReachable = false
    model.isOllamaThinking = false
}
