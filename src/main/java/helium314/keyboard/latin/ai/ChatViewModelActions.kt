/*
 * Bundles small chat screen actions into one no-argument function object, where kind picks which
 * body runs against the shared ChatViewModel. Some kinds only flip UI flags such as the drawer or
 * the model menu. Others save the temperature or start a chat, and a few compute values: the
 * filtered chat list, whether sending is allowed, and the length of the last message. Results come
 * back as Any?, so callers must cast to the type their kind yields.
 */
package helium314.keyboard.latin.ai

import androidx.lifecycle.viewModelScope
import helium314.keyboard.latin.utils.prefs
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class ChatViewModelActions(private val model: ChatViewModel, private val kind: Int) :
    () -> Any? {
  override fun invoke(): Any? =
      when (kind) {
        0 -> model.appContext.prefs()
        1 -> {
          model.drawerOpen = false
        }
        2 -> {
          model.modelMenuExpanded = false
        }
        3 -> {
          // Clears the per-chat temperature first, so the save persists that cleared state.
          model.currentChatTemperature = null
          model.saveTemperature()
        }
        4 -> model.saveTemperature()
        5 -> model.startNewChat()
        6 -> {
          model.drawerOpen = false
        }
        7 -> {
          model.searchQuery = ""
        }
        8 ->
            run {
              // A null match set means no search is active, so every chat passes; with matchIds
              // {"a"}, only the chat whose id is "a" is kept, in chatList order.
              val matchIds: Set<String>? = model.searchMatchIds
              val destination: MutableList<ConversationStore.ChatMeta> =
                  ArrayList<ConversationStore.ChatMeta>()
              for (element in model.chatList) {
                if (matchIds == null || element.id in matchIds) destination.add(element)
              }
              destination
            }
        9 ->
            run {
              // read so the result is recomputed when model capabilities change
              @Suppress("UNUSED_VARIABLE") val capTick = model.capabilityTick
              val attachments = model.queuedAttachments
              // For example, with one image attachment and a model that is not vision capable,
              // allCapable turns false and the result is false.
              !model.isSending &&
                  model.selectedModel != null &&
                  (model.inputText.isNotBlank() || attachments.isNotEmpty()) &&
                  run {
                    val chatModelId = model.selectedModel?.modelValue
                    if (chatModelId == null) false
                    else {
                      var allCapable = true
                      for (a in attachments) {
                        // Attachments that are neither images nor PDFs count as unsupported and
                        // block sending.
                        if (
                            (if (a.mimeType.startsWith("image/")) {
                                  AiServiceSync.isVisionCapable(chatModelId)
                                } else if (a.mimeType == "application/pdf") {
                                  AiServiceSync.supportsPdfInput(chatModelId)
                                } else false)
                                .not()
                        ) {
                          allCapable = false
                          break
                        }
                      }
                      attachments.isEmpty() || allCapable
                    }
                  }
            }
        // Yields 0 when there are no messages or the last one has null content.
        10 -> model.messages.lastOrNull()?.content?.length ?: 0
        11 -> {
          model.drawerOpen = true
        }
        12 -> {
          model.pendingHighlightQuery = null
          model.highlightMatchIndices = emptyList()
          model.highlightCursor = 0
        }
        13 -> {
          model.replyToContent = null
        }
        14 -> {
          // The refresh runs on the IO dispatcher while the menu opens at once, without waiting
          // for it.
          model.viewModelScope.launch(
              Dispatchers.IO,
              block = refreshOllamaModelsTask(model, null, 0),
          )
          model.modelMenuExpanded = true
        }
        else -> {
          model.modelMenuExpanded = false
        }
      }
}
