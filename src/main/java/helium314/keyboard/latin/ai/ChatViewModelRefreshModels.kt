/*
 * Extension functions on ChatViewModel that rebuild the model list after a refresh, run a
 * streaming request and close out the pending reply. mergeModelLists replaces allModels while
 * keeping the current selection, adding a labelled placeholder if it disappeared. streamWithModel
 * forwards progress and text deltas to AiStreamBridge, reports failures there, and clears the
 * cancel handle on completion or failure. finishPendingMessage fills in the newest pending
 * message, resets the sending state and persists the chat.
 */
package helium314.keyboard.latin.ai

import android.content.SharedPreferences

internal fun ChatViewModel.mergeModelLists(
    freshPresets: ArrayList<ModelItem>,
    freshCloud: ArrayList<ModelItem>,
    freshOllama: List<ModelItem>,
    freshOpenAi: List<ModelItem>
) {
    // The selection is captured before the list is cleared so its modelValue can be matched
    // against the fresh entries.
    val selected = selectedModel
    val previousValue = selected?.modelValue

    allModels.clear()
    allModels.addAll(freshPresets + freshCloud + freshOllama + freshOpenAi)

    previousValue?.let { currentValue ->
        val match = allModels.find { item -> item.modelValue == currentValue }

        if (match != null) {
            selectedModel = match
        } else {
            // The previous selection is no longer offered, so keep it as a labelled placeholder entry
            var label = currentValue.substringAfter(":")
            // With no colon, substringAfter returns the whole value, and "x:" yields a blank
            // label, so both fall back to the full value; "ollama:llama3" becomes "llama3
            // (Ollama)".
            if (label.isBlank()) label = currentValue

            // The empty default means a value without a colon gets no provider suffix.
            val provider = currentValue.substringBefore(":", "")
            if (provider == "ollama") label += " (Ollama)"
            else if (provider == "openai") label += " (custom)"

            val placeholder = ModelItem(label, currentValue)
            allModels.add(placeholder)
            selectedModel = placeholder
        }
    }
}

internal fun ChatViewModel.finishPendingMessage(
    handle: AiCancelRegistry.CancelHandle,
    outputText: String,
    userText: String,
    model: ModelItem
) {
    // Only the newest pending message is updated; if none exists the list is left as is, but the
    // sending state below is still reset.
    val pendingIndex = messages.indexOfLast { current -> current.isPending }
    if (pendingIndex >= 0) {
        val pending = messages[pendingIndex]
        // tokenCount stays null when no usage was reported; 120 prompt plus 30 completion tokens
        // stores 150.
        val totalTokens = handle.tokenUsage?.let { usage ->
            usage.promptTokens + usage.completionTokens
        }

        messages[pendingIndex] = pending.copy(
            isPending = false,
            content = outputText,
            tokenCount = totalTokens
        )
    }

    isSending = false
    activeCancelHandle = null
    // Image-only requests have no text to use as the chat title
    persistCurrentChat(if (userText.isBlank()) "Image" else userText, model.modelValue)
}

internal suspend fun ChatViewModel.streamWithModel(
    input: String,
    model: ModelItem,
    instruction: String?,
    prefs: SharedPreferences,
    handle: AiCancelRegistry.CancelHandle
) {
    try {
        AiServiceSync.processWithModelAndInstructionStream(
            input,
            model.modelValue,
            instruction,
            prefs,
            { progressText ->
                AiStreamBridge.updateProgress(progressText)
            },
            { rawDelta ->
                if (!AiCancelRegistry.isCancelled(handle)) AiStreamBridge.append(rawDelta)
            },
            {
                // Completion callback releases the handle once the stream ends normally.
                AiCancelRegistry.clear(handle)
            },
            handle
        )
    } catch (e: Exception) {
        // A failure after cancellation is reported as a cancel rather than an error.
        if (AiCancelRegistry.isCancelled(handle)) AiStreamBridge.cancel()
        else {
            AiStreamBridge.error(e.message ?: "Unknown error")
        }
        AiCancelRegistry.clear(handle)
    }
}
