/*
 * Wraps Compose's default fling and scales down the starting velocity before handing off, so
 * flings travel a shorter distance.
 */
package helium314.keyboard.latin.ai

import androidx.compose.foundation.gestures.DefaultFlingBehavior
import androidx.compose.foundation.gestures.FlingBehavior
import androidx.compose.foundation.gestures.ScrollScope

/**
 * A [FlingBehavior] that dampens the fling velocity to 30%.
 */
private class DampenedFlingBehavior(
    private val defaultFling: DefaultFlingBehavior
) : FlingBehavior {
    override suspend fun ScrollScope.performFling(initialVelocity: Float): Float {
        // For example, a fling starting at 2000 is passed on as 600.
        val dampened = initialVelocity * 0.3f
        return with(defaultFling) { performFling(dampened) }
    }
}
