/*
 * Performs one index-based action, picked by classId, for the voice service, the chat screen or
 * the settings. The fields first, second and state hold a different type for each constructor, and
 * invoke casts them to match. A classId that does not fit the constructor that stored them
 * therefore fails at the cast.
 */
package helium314.keyboard.latin.ai

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences

import androidx.compose.runtime.MutableState

import helium314.keyboard.settings.screens.savePresets

/**
 * Five behaviours chosen by classId. The four-argument constructors fix it at 2, 1 or 0. The
 * five-argument constructor takes it from classId: 3 resets a prompt, and any other value removes a
 * preset.
 */
class IndexedItemAction : Function0<Unit> {
    override fun invoke() {
        when (this.classId) {
            0 -> {
                val service = first as VoiceRecordingService
                val context: Context = second as VoiceRecordingService
                // A true flag sends VOICE_STOP_SHARE and a false flag sends VOICE_STOP_MODE. Both
                // intents carry the index as "voice_mode_index" and are delivered through
                // startService on the context.
                if (state.value as Boolean) {
                    val intent = Intent(service, VoiceRecordingService::class.java)
                    intent.action = "helium314.keyboard.VOICE_STOP_SHARE"
                    intent.putExtra("voice_mode_index", index)
                    context.startService(intent)
                } else {
                    val intent = Intent(service, VoiceRecordingService::class.java)
                    intent.action = "helium314.keyboard.VOICE_STOP_MODE"
                    intent.putExtra("voice_mode_index", index)
                    context.startService(intent)
                }
            }
            1 -> {
                val model = first as ChatViewModel
                val editingMsgIndex = second as MutableState<Any?>
                val editedText = (state.value as String).trim()
                // An edit that is blank after trimming skips the resend, but the editing index is
                // still cleared below.
                if (editedText.isNotEmpty()) {
                    val msgs = model.messages
                    // With five messages and index 2, the loop removes entries 4, 3 and 2, leaving
                    // two messages before the edited text is sent as the next one.
                    if (!model.isSending && index >= 0 && index < msgs.size) {
                        while (msgs.size > index) msgs.removeAt(msgs.size - 1)
                        // The user's draft in inputText is saved and put back after sendMessage,
                        // so the edited text occupies inputText only during that call.
                        val savedInput = model.inputText
                        model.inputText = editedText
                        model.sendMessage()
                        model.inputText = savedInput
                    }
                }
                editingMsgIndex.value = null
            }
            2 -> {
                val model = first as ChatViewModel
                val msg = second as UiMessage
                // An out-of-range index removes nothing, but the state is still reset to null
                // afterwards.
                if (index in 0 until model.messages.size) {
                    model.messages.removeAt(index)
                    // The chat is only persisted when it has an id. The removed message's content
                    // and the selected model value, or "" when no model is selected, are passed
                    // along.
                    if (model.currentChatId != null) {
                        model.persistCurrentChat(msg.content, model.selectedModel?.modelValue ?: "")
                    }
                }
                (state as MutableState<Any?>).value = null
            }
            3 -> {
                val prompts = first as Array<String>
                val prefs = second as SharedPreferences
                (state as MutableState<Any?>).value = prompts[index]
                val e = prefs.edit()
                // Removing the "ai_voice_prompt_<index>" key drops the stored prompt for that
                // slot, and apply writes the change asynchronously.
                e.remove("ai_voice_prompt_$index")
                e.apply()
            }
            else -> {
                val list = first as List<*>
                val preferences = second as SharedPreferences
                // The removal is done on a copy so the list that was passed in stays unchanged,
                // and an invalid index throws IndexOutOfBoundsException. The shortened copy is
                // passed to savePresets along with the preferences and the state.
                val updated = list.toMutableList()
                updated.removeAt(index)
                savePresets(preferences, state, updated)
            }
        }
    }

    constructor(index: Int, model: ChatViewModel, message: UiMessage, state: androidx.compose.runtime.MutableState<*>) {
        this.classId = 2
        this.index = index
        this.first = model
        this.second = message
        this.state = state
    }

    constructor(index: Int, editedText: androidx.compose.runtime.MutableState<*>, editingIndex: androidx.compose.runtime.MutableState<*>, model: ChatViewModel) {
        this.classId = 1
        this.first = model
        this.index = index
        this.state = editedText
        this.second = editingIndex
    }

    constructor(service: VoiceRecordingService, context: VoiceRecordingService, state: androidx.compose.runtime.MutableState<*>, index: Int) {
        this.classId = 0
        this.first = service
        this.second = context
        this.state = state
        this.index = index
    }

    constructor(values: Any?, index: Int, preferences: SharedPreferences, state: androidx.compose.runtime.MutableState<*>, classId: Int) {
        this.classId = classId
        this.first = values
        this.index = index
        this.second = preferences
        this.state = state
    }

    private val first: Any?
    private val index: Int
    private val second: Any?
    private val state: androidx.compose.runtime.MutableState<*>
    private val classId: Int
}
