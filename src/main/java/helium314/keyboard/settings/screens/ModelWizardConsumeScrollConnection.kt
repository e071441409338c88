package helium314.keyboard.settings.screens

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.nestedscroll.NestedScrollConnection
import androidx.compose.ui.input.nestedscroll.NestedScrollSource
import androidx.compose.ui.unit.Velocity

/**
 * Custom [NestedScrollConnection] that consumes the vertical scroll left over after
 * the child has scrolled, so it is not passed on to the parent. Pre-scroll and fling
 * events are not consumed.
 */
internal class ModelWizardConsumeScrollConnection : NestedScrollConnection {
    override fun onPreScroll(available: Offset, source: NestedScrollSource): Offset {
        // Consume nothing before the child scrolls
        return Offset.Zero
    }

    /**
     * Only the y axis is taken. Leftover horizontal scroll still reaches the parent, but vertical
     * overscroll at the child's end never moves it.
     */
    override fun onPostScroll(
        consumed: Offset,
        available: Offset,
        source: NestedScrollSource,
    ): Offset {
        // Consume the remaining vertical scroll completely
        return Offset(0f, available.y)
    }

    override suspend fun onPreFling(available: Velocity): Velocity {
        // Consume no fling before the child
        return Velocity.Zero
    }

    /**
     * Unlike drag scroll, leftover fling velocity is still passed on, so a fling can move the
     * parent.
     */
    override suspend fun onPostFling(consumed: Velocity, available: Velocity): Velocity {
        // Consume no fling after the child
        return Velocity(0f, 0f)
    }
}
