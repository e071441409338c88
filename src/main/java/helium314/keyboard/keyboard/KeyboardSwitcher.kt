package helium314.keyboard.keyboard

/** The keyboard's switcher; settings that change the keyboard's look ask it to reload the theme. */
class KeyboardSwitcher private constructor() {
    /** Set when a setting changed the theme; the keyboard reloads it before it is shown next. */
    @Volatile var themeNeedsReload = false
        private set

    fun setThemeNeedsReload() {
        themeNeedsReload = true
    }

    companion object {
        private val instance = KeyboardSwitcher()

        @JvmStatic fun getInstance() = instance
    }
}
