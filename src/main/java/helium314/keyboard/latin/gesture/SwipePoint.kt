package helium314.keyboard.latin.gesture

/** One point of a swipe stroke, in keyboard coordinates. */
data class SwipePoint(val x: Float, val y: Float)
