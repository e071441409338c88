/*
 * Handles a tap on a chat entry as a function object. In selection mode the captured isSelected
 * flag decides whether the chat's id is added to or removed from the shared list. Outside
 * selection mode, the secondary constructor used decides the result: one sets the sheet target,
 * the other switches to the chat.
 */
package helium314.keyboard.latin.ai

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch

/**
 * Toggles the chat's selection while selection mode is on; otherwise opens the chat's sheet,
 * or switches to the chat when built with a view model.
 */
internal class ChatSelectionClick private constructor(
    private val isSelected: Boolean,
    private val selectedChatIds: SnapshotStateList<String>,
    private val meta: ConversationStore.ChatMeta,
    private val selectionMode: MutableState<Boolean>,
    private val sheetTarget: MutableState<ConversationStore.ChatMeta?>?,
    private val model: ChatViewModel?,
) : () -> Unit {
    /**
     * With no model, a tap outside selection mode sets sheetTarget.
     */
    constructor(isSelected: Boolean, selectedChatIds: SnapshotStateList<String>, meta: ConversationStore.ChatMeta, selectionMode: MutableState<Boolean>, sheetTarget: MutableState<ConversationStore.ChatMeta?>) :
        this(isSelected, selectedChatIds, meta, selectionMode, sheetTarget, null)

    /**
     * With no sheetTarget, a tap outside selection mode switches chats.
     */
    constructor(isSelected: Boolean, selectedChatIds: SnapshotStateList<String>, meta: ConversationStore.ChatMeta, model: ChatViewModel, selectionMode: MutableState<Boolean>) :
        this(isSelected, selectedChatIds, meta, selectionMode, null, model)

    override fun invoke() {
        val chatId = meta.id
        if (selectionMode.value) {
            if (isSelected) {
                selectedChatIds.remove(chatId)
                // Removing the last id ends selection mode, so the next tap opens or switches
                // instead of toggling.
                if (selectedChatIds.isEmpty()) selectionMode.value = false
            } else {
                selectedChatIds.add(chatId)
            }
        } else if (model == null) {
            sheetTarget?.value = meta
        } else {
            // Blank search text becomes null, so "  " passes no query.
            val query = model.searchQuery.takeIf { it.isNotBlank() }
            model.viewModelScope.launch { model.switchChat(chatId, query) }
        }
    }
}
