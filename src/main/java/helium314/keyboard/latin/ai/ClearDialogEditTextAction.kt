/*
 * Clears the IME's dialog edit text by passing null. Every classId value, including unknown ones,
 * does exactly this.
 */
package helium314.keyboard.latin.ai

import helium314.keyboard.latin.LatinIME

class ClearDialogEditTextAction(private val ime: LatinIME, private val classId: Int) : () -> Unit {
    override fun invoke() {
        when (classId) {
            0 -> { ime.setDialogEditText(null); }
            1 -> { ime.setDialogEditText(null); }
            else -> { ime.setDialogEditText(null); }
        }
    }
}
