/*
 * Animates a scroll state to its maximum offset as read at call time.
 */
package helium314.keyboard.latin.ai

import androidx.compose.foundation.ScrollState

private suspend fun scrollToMax(scrollState: ScrollState) {
    scrollState.animateScrollTo(scrollState.maxValue)
}
