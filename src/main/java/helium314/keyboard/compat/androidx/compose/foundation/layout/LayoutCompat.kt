package helium314.keyboard.compat.androidx.compose.foundation.layout

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.padding
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp

/** PaddingKt.padding-3ABfNKs(Modifier, Dp) was placed on OffsetKt. */
object OffsetKt {
    fun padding_3ABfNKs(modifier: Modifier, all: Float): Modifier = modifier.padding(Dp(all))
    fun offset_VpY3zN4(modifier: Modifier, x: Float, y: Float): Modifier = modifier.offset(Dp(x), Dp(y))
    fun padding_VpY3zN4(modifier: Modifier, horizontal: Float, vertical: Float): Modifier = modifier.padding(Dp(horizontal), Dp(vertical))
}

object SizeKt {
    fun fillMaxSize(modifier: Modifier, fraction: Float): Modifier = modifier.fillMaxSize(fraction)
    fun fillMaxWidth(modifier: Modifier, fraction: Float): Modifier = modifier.fillMaxWidth(fraction)
    fun size_3ABfNKs(modifier: Modifier, size: Float): Modifier = modifier.size(Dp(size))
}

/** The internal HorizontalAlignElement is what `ColumnScope.align(alignment)` adds. */
fun HorizontalAlignElement(alignment: androidx.compose.ui.Alignment.Horizontal): Modifier = LayoutBridge.horizontalAlign(alignment)
