package helium314.keyboard.settings.screens

import androidx.compose.runtime.Composer

/** The Brand.kt functions as compiled callers name their file facade. */
object BrandColorsKt {
    fun brandTeal(composer: Composer): Long = helium314.keyboard.settings.screens.brandTeal(composer)
}
