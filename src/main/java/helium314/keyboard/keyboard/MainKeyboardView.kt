package helium314.keyboard.keyboard

import android.content.Context
import android.view.MotionEvent
import android.widget.Button
import android.widget.LinearLayout
import helium314.keyboard.compat.androidx.activity.FullyDrawnReporter
import helium314.keyboard.compat.androidx.recyclerview.widget.ChildHelper
import kotlin.math.hypot

/**
 * The letter pad: rows of key buttons. A tap goes to the key; a stroke that leaves its start by
 * half a key width becomes a gesture, and when it ends [onGesture] gets the keyboard as laid out
 * and the stroke's pointers.
 */
class MainKeyboardView(context: Context, private val onGesture: (Keyboard, FullyDrawnReporter) -> Unit) : LinearLayout(context) {
    private var pointers = ChildHelper()
    private var gesture = false

    init { orientation = VERTICAL }

    val keyboard: Keyboard get() {
        val keys = ArrayList<Key>()
        for (r in 0 until childCount) {
            val row = getChildAt(r) as? LinearLayout ?: continue
            for (k in 0 until row.childCount) {
                val button = row.getChildAt(k) as? Button ?: continue
                val label = button.text.takeIf { it.length == 1 } ?: continue
                keys += Key(label[0].code, row.left + button.left, row.top + button.top, button.width, button.height)
            }
        }
        return Keyboard(keys)
    }

    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        if (ev.actionMasked == MotionEvent.ACTION_DOWN) { pointers = ChildHelper(); gesture = false }
        for (i in 0 until ev.pointerCount)
            pointers.addPointer(ev.getX(i).toInt(), ev.getY(i).toInt(), ev.getPointerId(i), (ev.eventTime - ev.downTime).toInt())
        if (!gesture && ev.actionMasked == MotionEvent.ACTION_MOVE && hypot(ev.x - pointers.mCallback.slots[0],
                ev.y - pointers.mBucket.slots[0]) > keyboard.mMostCommonKeyWidth / 2f) {
            gesture = true
            // the key under the start of the stroke is not typed
            super.dispatchTouchEvent(MotionEvent.obtain(ev).apply { action = MotionEvent.ACTION_CANCEL })
        }
        if (!gesture) return super.dispatchTouchEvent(ev)
        if (ev.actionMasked == MotionEvent.ACTION_UP) onGesture(keyboard, FullyDrawnReporter(true, pointers))
        return true
    }
}
