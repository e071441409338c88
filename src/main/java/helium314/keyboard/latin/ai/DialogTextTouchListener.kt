/*
 * Makes an EditText in a dialog scroll by dragging and sets the IME's dialog cursor on a tap. Two
 * shared float refs carry the last y position and the total distance moved from one touch event to
 * the next. Every event is consumed, so the field's own touch handling never runs.
 */
package helium314.keyboard.latin.ai

import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import helium314.keyboard.latin.LatinIME
import kotlin.jvm.internal.Ref
import kotlin.math.abs

/** Scrolls the dialog's text field by dragging and places the cursor on a tap. */
class DialogTextTouchListener(
    val lastY: Ref.FloatRef,
    val totalMove: Ref.FloatRef,
    val inputMethodService: LatinIME
) : View.OnTouchListener {

    override fun onTouch(v: View, ev: MotionEvent): Boolean {
        val editText = v as EditText
        when (ev.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                lastY.element = ev.y
                totalMove.element = 0.0f
                // Stops the parent from taking over the gesture, so vertical drags keep reaching
                // this listener.
                editText.parent?.requestDisallowInterceptTouchEvent(true)
            }
            MotionEvent.ACTION_UP -> {
                // only a tap (barely moved) sets the cursor
                if (totalMove.element < 20.0f) {
                    // Movement is summed over the whole gesture, so a drag that returns to its
                    // starting point still counts as moved. A negative offset is ignored.
                    val offsetForPosition = editText.getOffsetForPosition(ev.x, ev.y)
                    if (offsetForPosition >= 0) {
                        inputMethodService.setDialogCursorPos(offsetForPosition)
                    }
                }
            }
            MotionEvent.ACTION_MOVE -> {
                // The delta is positive when the finger moves up, which scrolls the content down.
                val y = lastY.element - ev.y
                totalMove.element = abs(y) + totalMove.element
                val layout = editText.layout
                if (layout != null) {
                    val contentHeight = editText.paddingBottom + (editText.paddingTop + layout.height)
                    val height = editText.height
                    if (contentHeight > height) {
                        // Scrolling is clamped to the overflow; for example, content of 500 px in
                        // a 200 px view allows scrollY from 0 to 300, and content that fits never
                        // scrolls.
                        editText.scrollTo(0, (editText.scrollY + y.toInt()).coerceIn(0, contentHeight - height))
                    }
                }
                lastY.element = ev.y
            }
        }
        return true
    }
}
