package helium314.keyboard.compat.androidx.compose.foundation

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.gestures.FlingBehavior
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.layout.ContentScale
import helium314.keyboard.compat.androidx.compose.runtime.invokeComposable

/** R8 merged several foundation facades (ImageKt, BackgroundKt, ClickableKt) into ImageKt. */
object ImageKt {
    /**
     * BackgroundKt.background-bw27NRU(Modifier, Color, Shape).
     * @JvmName is REQUIRED here: without it the JVM name is `background_bw27NRU-bw27NRU` (the Color parameter
     * mangles to the same hash the name already ends with) and Kotlin 2.2.21 then compiles the `return` as a
     * non-local-return marker call (`$$$$$NON_LOCAL_RETURN$$$$$.background_bw27NRU()`, NoClassDefFoundError at run time).
     */
    @JvmName("background_bw27NRU")
    fun background_bw27NRU(modifier: Modifier, color: Color, shape: Shape): Modifier = modifier.background(color, shape)

    /**
     * ClickableKt.clickable-oSLSa3U$default(Modifier, enabled, onClickLabel, role, interactionSource, onClick, mask, null)
     * as the call sites spell it: (mask, modifier, onClickLabel, onClick, enabled). Mask bit 0 = enabled,
     * bit 1 = onClickLabel, bit 2 = role, bit 3 = interactionSource use their defaults.
     */
    @Suppress("UNCHECKED_CAST")
    fun `clickable_oSLSa3U$default`(mask: Int, modifier: Modifier, onClickLabel: String?, onClick: Function0<*>, enabled: Boolean): Modifier {
        require(mask and 0b1100 == 0b1100) { "role/interactionSource arguments are not supported (mask=$mask)" }
        return modifier.clickable(
            enabled = if (mask and 1 != 0) true else enabled,
            onClickLabel = if (mask and 2 != 0) null else onClickLabel,
            onClick = onClick as () -> Unit,
        )
    }

    /**
     * ClickableKt.clickable-O2vRcR0$default(Modifier, interactionSource, indication, enabled, onClickLabel, role, onClick,
     * mask, null) as the call sites spell it (one of onClickLabel/role dropped). Mask bit 2 = enabled, 3 = onClickLabel,
     * 4 = role use their defaults; the call sites set all three.
     */
    @Suppress("UNCHECKED_CAST")
    fun `clickable_O2vRcR0$default`(
        modifier: Modifier, interactionSource: androidx.compose.foundation.interaction.MutableInteractionSource?,
        indication: androidx.compose.foundation.Indication?, enabled: Boolean, role: androidx.compose.ui.semantics.Role?,
        onClick: Function0<*>, mask: Int,
    ): Modifier = modifier.clickable(interactionSource, indication, enabled = mask and 4 != 0 || enabled,
        role = if (mask and 16 != 0) null else role, onClick = onClick as () -> Unit)

    /**
     * ImageKt.Image-5h-nEew(bitmap, contentDescription, modifier, alignment, contentScale, alpha, colorFilter,
     * filterQuality, Composer, changed, default) with the call sites' 4 value arguments; the parameters the
     * call sites leave out are left out here too, so the library's own defaults apply.
     */
    @Suppress("UNUSED_PARAMETER")
    fun Image_5h_nEew(
        bitmap: ImageBitmap, contentDescription: String?, modifier: Modifier, contentScale: ContentScale,
        composer: Composer, changed: Int, default: Int,
    ) = invokeComposable(composer) {
        Image(
            bitmap = bitmap,
            contentDescription = contentDescription,
            modifier = if (default and (1 shl 2) != 0) Modifier else modifier,
            contentScale = if (default and (1 shl 4) != 0) ContentScale.Fit else contentScale,
        )
    }

    /** ScrollKt.rememberScrollState(initial = 0) with the call site's composer. */
    fun rememberScrollState(composer: Composer): ScrollState = invokeComposable(composer) { androidx.compose.foundation.rememberScrollState() }

    /** ScrollKt.verticalScroll$default(modifier, state, enabled, flingBehavior, reverse, mask): mask 14 leaves all but state default. */
    fun `verticalScroll$default`(modifier: Modifier, state: ScrollState, flingBehavior: FlingBehavior?, mask: Int): Modifier {
        require(mask == 14) { "only state is supported (mask=$mask)" }
        return modifier.verticalScroll(state)
    }
}
