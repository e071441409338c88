package helium314.keyboard.latin.ai

import android.content.Context
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputConnection
import android.widget.EditText

/**
 * Returning null keeps the system from connecting to this view, while the overrides make it act
 * focused regardless of window.
 */
class ImeEditText(ctx: Context) : EditText(ctx) {
    // No InputConnection of its own.
    override fun onCreateInputConnection(outAttrs: EditorInfo): InputConnection? =
        null
    // Report window focus as always true.
    override fun hasWindowFocus() = true
    // Report focus as always true.
    override fun isFocused() = true
}
