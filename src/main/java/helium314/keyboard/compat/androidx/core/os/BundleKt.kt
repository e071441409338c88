package helium314.keyboard.compat.androidx.core.os

import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.sp

/** R8 placed the `Int.sp` getter on androidx.core's BundleKt. */
object BundleKt {
    fun getSp(value: Int): TextUnit = value.sp
}
