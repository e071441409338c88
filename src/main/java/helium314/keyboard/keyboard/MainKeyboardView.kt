/*
 * Routes each touch to the key buttons, to a stroke recorder or to an open symbol dial.
 * ACTION_DOWN starts a fresh pointer buffer and arms a long-press timer, and every later event
 * appends its pointers. Once the timer sets panel, the dial takes all events until
 * onDismissPopupKeysPanel clears it. The keyboard property is rebuilt from the button views on
 * each read.
 */
package helium314.keyboard.keyboard

import android.content.Context
import android.graphics.Paint
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.ViewConfiguration
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import helium314.keyboard.compat.androidx.activity.FullyDrawnReporter
import helium314.keyboard.compat.androidx.recyclerview.widget.ChildHelper
import helium314.keyboard.keyboard.internal.PopupKeySpec
import kotlin.math.hypot

/**
 * The letter pad: rows of key buttons. A tap goes to the key; a stroke that leaves its start by
 * half a key width becomes a gesture, and when it ends [onGesture] gets the keyboard as laid out
 * and the stroke's pointers. A long press on a key with [popupKeys] opens the symbol dial.
 */
class MainKeyboardView(
    context: Context,
    private val listener: KeyboardActionListener,
    private val popupKeys: Map<Char, String>,
    private val onGesture: (Keyboard, FullyDrawnReporter) -> Unit,
) : FrameLayout(context) {
    private val rows = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }
    private val handler = Handler(Looper.getMainLooper())
    private val longPress = Runnable { showSymbolDial() }
    private var pointers = ChildHelper()
    private var gesture = false
    private var panel: PopupKeysPanel? = null

    init {
        addView(rows)
        // A static step shared by all views, set again by each new one: 10 dp in pixels, e.g. 30
        // at density 3.
        PointerTracker.sPointerStep = 10 * resources.displayMetrics.density
    }

    fun addRow(row: LinearLayout) = rows.addView(row)

    val keyboard: Keyboard get() {
        val keys = ArrayList<Key>()
        for (r in 0 until rows.childCount) {
            val row = rows.getChildAt(r) as? LinearLayout ?: continue
            for (k in 0 until row.childCount) {
                val button = row.getChildAt(k) as? Button ?: continue
                // Only Buttons with a one-character label inside LinearLayout rows become keys,
                // coded by that UTF-16 char; the summed lefts and tops place them in this view's
                // coordinates.
                val label = button.text.takeIf { it.length == 1 } ?: continue
                keys += Key(label[0].code, rows.left + row.left + button.left, rows.top + row.top + button.top, button.width, button.height)
            }
        }
        return Keyboard(keys)
    }

    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        // Coordinates are moved into the dial's space and only the id of pointer index 0 is used;
        // every other action is swallowed.
        panel?.let { panel ->
            // the dial has the pointer until it is released
            val (x, y, id) = Triple(panel.translateX(ev.x.toInt()), panel.translateY(ev.y.toInt()), ev.getPointerId(0))
            when (ev.actionMasked) {
                MotionEvent.ACTION_MOVE -> panel.onMoveEvent(x, y, id)
                MotionEvent.ACTION_UP -> { panel.onUpEvent(x, y, id, ev.downTime); panel.dismissPopupKeysPanel() }
                MotionEvent.ACTION_CANCEL -> panel.dismissPopupKeysPanel()
            }
            return true
        }
        if (ev.actionMasked == MotionEvent.ACTION_DOWN) {
            // Each stroke gets a fresh buffer, so a buffer handed to onGesture earlier is never
            // written again.
            pointers = ChildHelper()
            gesture = false
            handler.postDelayed(longPress, ViewConfiguration.getLongPressTimeout().toLong())
        }
        for (i in 0 until ev.pointerCount)
            // Time is milliseconds since ACTION_DOWN; all pointers of a multi-touch event are
            // appended, so their entries interleave.
            pointers.addPointer(ev.getX(i).toInt(), ev.getY(i).toInt(), ev.getPointerId(i), (ev.eventTime - ev.downTime).toInt())
        // Distance is measured from slot 0, the first recorded point; e.g. with a most common key
        // width of 100 px, a move of over 50 px from there makes the stroke a gesture, only once
        // per stroke, and stops the long-press timer.
        if (!gesture && ev.actionMasked == MotionEvent.ACTION_MOVE && hypot(ev.x - pointers.mCallback.slots[0],
                ev.y - pointers.mBucket.slots[0]) > keyboard.mMostCommonKeyWidth / 2f) {
            gesture = true
            handler.removeCallbacks(longPress)
            // the key under the start of the stroke is not typed
            super.dispatchTouchEvent(MotionEvent.obtain(ev).apply { action = MotionEvent.ACTION_CANCEL })
        }
        if (ev.actionMasked == MotionEvent.ACTION_UP || ev.actionMasked == MotionEvent.ACTION_CANCEL) handler.removeCallbacks(longPress)
        if (!gesture) return super.dispatchTouchEvent(ev)
        // Only a release delivers the gesture; a cancelled gesture ends without calling onGesture.
        if (ev.actionMasked == MotionEvent.ACTION_UP) onGesture(keyboard, FullyDrawnReporter(true, pointers))
        return true
    }

    /** The dial of the long-pressed key's popup symbols around it: a ring, else a half ring below or above that fits. */
    private fun showSymbolDial() {
        val (x, y) = pointers.mCallback.slots[0] to pointers.mBucket.slots[0]
        val keyboard = keyboard
        // Hit test on the touch-down point over keys sorted by row then column, so where keys
        // overlap the first in that order wins; with no key there, or no popup entry for it,
        // nothing opens.
        val key = keyboard.getSortedKeys().firstOrNull { x - it.x in 0 until it.mWidth && y - it.y in 0 until it.mHeight } ?: return
        val symbols = popupKeys[key.mCode.toChar()]?.split(' ')?.map { PopupKeySpec(it) }?.toTypedArray() ?: return
        val (n, width) = symbols.size to keyboard.mMostCommonKeyWidth.toFloat()
        val (cx, cy) = key.x + key.mWidth / 2f to key.y + key.mHeight / 2f
        // Candidates are tried in order and the first that fits this view's size is used, else
        // nothing opens; e.g. n = 4 gives angle arguments 90, -60 and 60, and 1 as the third
        // candidate's last argument.
        val layout = listOf(
            SymbolDialLayout(n, cx, cy, width * 1.2f, width * 0.45f, -90.0, 360.0 / n, true, 0),
            SymbolDialLayout(n, cx, cy, width * 1.2f, width * 0.45f, 180.0, -180.0 / (n - 1), false, 0),
            SymbolDialLayout(n, cx, cy, width * 1.2f, width * 0.45f, 180.0, 180.0 / (n - 1), false, (n - 1) / 2),
        ).firstOrNull { it.fits(this.width, height) } ?: return
        val dial = SymbolDialView(this, symbols, layout, Paint().apply { textSize = width * 0.4f }, layout.chipRadius, listener)
        // the pressed key is not typed
        val now = SystemClock.uptimeMillis()
        super.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_CANCEL, x.toFloat(), y.toFloat(), 0))
        dial.showInParent(this)
        // The dial begins with the press point and the stroke's first pointer id; setting panel
        // afterwards sends all later events to it.
        dial.onDownEvent(dial.translateX(x), dial.translateY(y), pointers.mHiddenViews.slots[0])
        panel = dial
    }

    fun onDismissPopupKeysPanel() {
        // After this, events reach the buttons again until the next long press.
        panel?.removeFromParent()
        panel = null
    }
}
