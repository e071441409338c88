package helium314.keyboard.latin.common

import android.graphics.Color

enum class ColorType { ACTION_KEY_BACKGROUND, ACTION_KEY_ICON, POPUP_KEYS_BACKGROUND, POPUP_KEY_TEXT }

/** The keyboard's colours: plain ones with readable text on each background. */
class Colors {
    fun get(type: ColorType): Int = when (type) {
        ColorType.ACTION_KEY_BACKGROUND -> Color.rgb(0x1e, 0x88, 0xe5)
        ColorType.ACTION_KEY_ICON -> Color.WHITE
        ColorType.POPUP_KEYS_BACKGROUND -> Color.rgb(0xe0, 0xe0, 0xe0)
        ColorType.POPUP_KEY_TEXT -> Color.BLACK
    }
}
