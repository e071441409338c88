/*
 * Runs a deferred action chosen by classId over two untyped operands and a boolean fixed at
 * construction. Variant 0 calls a string callback with a state's value, variant 1 runs one of two
 * callbacks, and any other id builds editable text state holding a layout's display name.
 */
package helium314.keyboard.latin.ai

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.text.input.TextFieldValue
import helium314.keyboard.latin.utils.LayoutUtilsCustom
import helium314.keyboard.latin.utils.getStringResourceOrName

class ConditionalCallbacks(val classId: Int, val primary: Any, val secondary: Any, val condition: Boolean) : Function0<Any?> {
    override fun invoke(): Any? {
        when (classId) {
            0 -> {
                @Suppress("UNCHECKED_CAST")
                val callback = primary as Function1<String, *>
                val state = secondary as MutableState<*>
                // The state is read when the action is invoked, so the callback gets the latest
                // value, and a false condition calls nothing.
                if (condition) {
                    callback.invoke(state.value as String)
                }
                return Unit
            }
            1 -> {
                val onTrue = primary as Function0<*>
                val onFalse = secondary as Function0<*>
                if (condition) {
                    onTrue.invoke()
                } else {
                    onFalse.invoke()
                }
                return Unit
            }
            else -> {
                val layoutName = primary as String
                val context = secondary as Context
                // custom layouts have their own display names, built-in ones use string resources
                val displayName = if (condition) {
                    LayoutUtilsCustom.getDisplayName(layoutName)
                } else {
                    getStringResourceOrName(layoutName, "layout_", context)
                }
                // A fresh MutableState is built on every call, while the other branches return
                // Unit.
                return mutableStateOf(TextFieldValue(displayName))
            }
        }
    }
}
