package helium314.keyboard.compat.androidx.compose.foundation.layout

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.WindowInsetsSides
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.only
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import helium314.keyboard.compat.androidx.compose.runtime.invokeComposable

/** PaddingKt's padding functions were placed on OffsetKt. A `$default` mask bit selects the parameter's default (0 dp). */
object OffsetKt {
    /** SpacerKt.Spacer(modifier) with the call site's composer first. */
    fun Spacer(composer: Composer, modifier: Modifier) = invokeComposable(composer) { androidx.compose.foundation.layout.Spacer(modifier) }

    fun padding_3ABfNKs(modifier: Modifier, all: Float): Modifier = modifier.padding(Dp(all))

    fun padding(modifier: Modifier, paddingValues: PaddingValues): Modifier = modifier.padding(paddingValues)

    fun padding_VpY3zN4(modifier: Modifier, horizontal: Float, vertical: Float): Modifier =
        modifier.padding(horizontal = Dp(horizontal), vertical = Dp(vertical))

    /** mask 1 = horizontal, 2 = vertical default. */
    fun `padding_VpY3zN4$default`(modifier: Modifier, horizontal: Float, vertical: Float, mask: Int): Modifier =
        padding_VpY3zN4(modifier, if (mask and 1 != 0) 0f else horizontal, if (mask and 2 != 0) 0f else vertical)

    /** mask 1 = start, 2 = top, 4 = end, 8 = bottom default. */
    fun `padding_qDBjuR0$default`(modifier: Modifier, start: Float, top: Float, end: Float, bottom: Float, mask: Int): Modifier =
        modifier.padding(
            start = Dp(if (mask and 1 != 0) 0f else start), top = Dp(if (mask and 2 != 0) 0f else top),
            end = Dp(if (mask and 4 != 0) 0f else end), bottom = Dp(if (mask and 8 != 0) 0f else bottom),
        )

    fun offset_VpY3zN4(modifier: Modifier, x: Float, y: Float): Modifier = modifier.offset(Dp(x), Dp(y))
}

object SizeKt {
    fun fillMaxSize(modifier: Modifier, fraction: Float): Modifier = modifier.fillMaxSize(fraction)
    fun fillMaxWidth(modifier: Modifier, fraction: Float): Modifier = modifier.fillMaxWidth(fraction)
    fun size_3ABfNKs(modifier: Modifier, size: Float): Modifier = modifier.size(Dp(size))
    fun height_3ABfNKs(modifier: Modifier, height: Float): Modifier = modifier.height(Dp(height))
    fun heightIn_VpY3zN4(modifier: Modifier, min: Float, max: Float): Modifier = modifier.heightIn(Dp(min), Dp(max))
}

/** The composable getter `WindowInsets.Companion.safeDrawing`, read with the call site's composer ([FlowRowOverflow.current]). */
fun safeDrawing(composer: Composer): WindowInsets = invokeComposable(composer) { WindowInsets.safeDrawing }

/** Internal class LimitInsets(insets, sides) = `insets.only(sides)`; sides as WindowInsetsSides' Int value. */
fun LimitInsets(insets: WindowInsets, sides: Int): WindowInsets = insets.only(
    listOf(WindowInsetsSides.Start, WindowInsetsSides.End, WindowInsetsSides.Top, WindowInsetsSides.Bottom,
        WindowInsetsSides.Left, WindowInsetsSides.Right, WindowInsetsSides.Horizontal, WindowInsetsSides.Vertical)
        .first { it.hashCode() == sides }
)

/** The internal class LayoutWeightElement(weight, fill) that Modifier.weight creates. */
fun LayoutWeightElement(weight: Float, fill: Boolean): Modifier = LayoutWeightBridge.element(weight, fill)

/** The internal HorizontalAlignElement is what `ColumnScope.align(alignment)` adds. */
fun HorizontalAlignElement(alignment: androidx.compose.ui.Alignment.Horizontal): Modifier = LayoutBridge.horizontalAlign(alignment)

/** `Arrangement.spacedBy-0680j_4(space)` as the call sites spell it, the space in dp. */
fun Arrangement.spacedBy_D5KLDUw(space: Float): Arrangement.HorizontalOrVertical = spacedBy(Dp(space))
