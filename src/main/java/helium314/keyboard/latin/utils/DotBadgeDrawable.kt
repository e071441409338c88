/*
 * Wraps another drawable and can paint a filled dot in its top-right corner. Bounds, alpha and
 * color filter are passed on to the wrapped drawable, which also supplies the intrinsic size. The
 * dot is drawn after the base so it sits on top, and only while showDot is true.
 */
package helium314.keyboard.latin.utils

import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.Rect
import android.graphics.drawable.Drawable

class DotBadgeDrawable(
    private val base: Drawable,
    color: Int,
    private val dotRadiusPx: Float,
    private val marginPx: Float,
) : Drawable() {
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { setColor(color) }
    var showDot = false

    override fun draw(canvas: Canvas) {
        base.draw(canvas)
        if (!showDot) return
        val b = bounds
        // With bounds right 100, top 0, radius 4 and margin 2, the center is at (94, 6), which
        // keeps the dot inside the corner.
        canvas.drawCircle(
            b.right - dotRadiusPx - marginPx,
            b.top + dotRadiusPx + marginPx,
            dotRadiusPx,
            paint,
        )
    }

    /**
     * The base draws within its own bounds, so they have to follow this drawable's bounds.
     */
    override fun onBoundsChange(bounds: Rect) { super.onBoundsChange(bounds); base.bounds = bounds }
    override fun setAlpha(alpha: Int) { base.alpha = alpha; paint.alpha = alpha }
    override fun setColorFilter(colorFilter: ColorFilter?) { base.colorFilter = colorFilter }
    @Suppress("DEPRECATION")
    override fun getOpacity(): Int = PixelFormat.TRANSLUCENT
    override fun getIntrinsicWidth() = base.intrinsicWidth
    override fun getIntrinsicHeight() = base.intrinsicHeight
}
