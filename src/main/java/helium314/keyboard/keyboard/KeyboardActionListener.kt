package helium314.keyboard.keyboard

/** Receives what the keyboard's keys and popups send. */
interface KeyboardActionListener {
    fun onTextInput(text: String)
    fun onCodeInput(primaryCode: Int, x: Int, y: Int, isKeyRepeat: Boolean)
}
