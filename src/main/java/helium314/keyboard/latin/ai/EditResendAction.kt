/*
 * Packs three unrelated behaviours into one no-argument action: starting an edit of a message,
 * saving a float setting, and saving a voice prompt and closing its dialog. Each public
 * constructor tags the action with a kind and stores its arguments in the generic slots first to
 * fourth. invoke casts the slots back according to that kind, so the slot order in each
 * constructor must match its branch exactly.
 */
package helium314.keyboard.latin.ai

import android.content.SharedPreferences
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState

/**
 * Only the public constructors call this one, which ties each kind to its slot layout.
 */
class EditResendAction private constructor(
    private val kind: Int,
    private val index: Int,
    private val first: Any?,
    private val second: Any?,
    private val third: MutableState<*>,
    private val fourth: Any?,
) : () -> Unit {

    /**
     * Kind 0 slot layout: message in first, editingIndex in second, editText in third and
     * sheetTarget in fourth.
     */
    constructor(
        index: Int,
        message: UiMessage,
        editingIndex: MutableState<Int>,
        editText: MutableState<String?>,
        sheetTarget: MutableState<Any?>,
    ) : this(0, index, message, editingIndex, editText, sheetTarget)

    /**
     * Kind 1 slot layout: defaults in first, preferences in second, value in third and key in
     * fourth.
     */
    constructor(
        defaults: Array<Float>,
        index: Int,
        preferences: SharedPreferences,
        value: MutableFloatState,
        key: String,
    ) : this(1, index, defaults, preferences, value, key)

    /**
     * Kind 2 puts preferences in fourth and dialogShown in third, which is the reverse of kind 1's
     * order for those slots.
     */
    constructor(
        defaults: Array<String>,
        index: Int,
        preferences: SharedPreferences,
        prompt: MutableState<String>,
        dialogShown: MutableState<Boolean>,
    ) : this(2, index, defaults, prompt, dialogShown, preferences)

    /**
     * These casts are unchecked and hold only because each kind was built by its matching
     * constructor.
     */
    @Suppress("UNCHECKED_CAST")
    override fun invoke() {
        when (kind) {
            0 -> {
                // Selects the message at index, copies its content into editText and clears
                // the sheet target.
                val message = first as UiMessage
                (second as MutableState<Int>).value = index
                (third as MutableState<String?>).value = message.content
                (fourth as MutableState<Any?>).value = null
            }
            1 -> {
                // Store the float setting, or drop it when it equals its default
                val defaults = first as Array<Float>
                val preferences = second as SharedPreferences
                val value = third as MutableFloatState
                val key = fourth as String
                // Float comparison is exact, so a value of 0.7 against a default of 0.7 removes
                // the key and later reads fall back to the default.
                if (value.floatValue == defaults[index]) {
                    preferences.edit().remove(key).apply()
                } else {
                    preferences.edit().putFloat(key, value.floatValue).apply()
                }
            }
            else -> {
                // Store the voice prompt, or drop it when it equals its default, then close the dialog
                val defaults = first as Array<String>
                val prompt = second as MutableState<String>
                val preferences = fourth as SharedPreferences
                // The preference key comes from index, so index 2 reads and writes
                // "ai_voice_prompt_2".
                if (prompt.value == defaults[index]) {
                    preferences.edit().remove("ai_voice_prompt_$index").apply()
                } else {
                    preferences.edit().putString("ai_voice_prompt_$index", prompt.value).apply()
                }
                (third as MutableState<Boolean>).value = false
            }
        }
    }
}
