/*
 * Holds one eagerly created Settings whose getCurrent always returns the same SettingsValues,
 * which carries the keyboard's Colors.
 */
package helium314.keyboard.latin.settings

import helium314.keyboard.latin.common.Colors

/** The keyboard's current settings values. */
class SettingsValues {
    @JvmField val mColors = Colors()
}

class Settings private constructor() {
    private val current = SettingsValues()

    fun getCurrent() = current

    companion object {
        private val instance = Settings()

        @JvmStatic fun getInstance() = instance
    }
}
