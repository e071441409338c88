package helium314.keyboard.latin

import android.app.Application
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.BaseInputConnection
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethod
import android.widget.Button
import android.widget.LinearLayout
import androidx.test.core.app.ApplicationProvider
import helium314.keyboard.compat.androidx.activity.FullyDrawnReporter
import helium314.keyboard.compat.androidx.recyclerview.widget.ChildHelper
import helium314.keyboard.keyboard.MainKeyboardView
import helium314.keyboard.keyboard.SymbolDialView
import helium314.keyboard.latin.gesture.NativeSwipe
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.time.Duration

/**
 * LatinIME's letter pad: gesture typing decoded by NativeSwipe with the shipped English word list,
 * and the symbol dial on long press. A phone-sized screen, so that the dial fits around middle keys.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "xxhdpi")
class KeyboardHelpersTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private lateinit var ime: LatinIME
    private lateinit var pad: MainKeyboardView
    private lateinit var strip: LinearLayout
    private val editor = BaseInputConnection(View(app), true)

    @Before
    fun start() {
        ime = Robolectric.buildService(LatinIME::class.java).create().get()
        val root = ime.onCreateInputView() as ViewGroup
        (ime.onCreateInputMethodInterface() as InputMethod).startInput(editor, EditorInfo())
        // the window lays the keyboard out
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.UNSPECIFIED)
        root.layout(0, 0, 1080, root.measuredHeight)
        pad = (0 until root.childCount).map { root.getChildAt(it) }.filterIsInstance<MainKeyboardView>().single()
        strip = root.getChildAt(1) as LinearLayout
    }

    private fun centre(c: Char) = pad.keyboard.getSortedKeys().first { it.mCode == c.code }.let { floatArrayOf(it.x + it.mWidth / 2f, it.y + it.mHeight / 2f) }

    private fun stroke(points: List<FloatArray>) {
        val down = SystemClock.uptimeMillis()
        points.forEachIndexed { i, p ->
            val action = when (i) { 0 -> MotionEvent.ACTION_DOWN; points.lastIndex -> MotionEvent.ACTION_UP; else -> MotionEvent.ACTION_MOVE }
            pad.dispatchTouchEvent(MotionEvent.obtain(down, down + 10L * i, action, p[0], p[1], 0))
        }
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** The path through the word's letters, 8 points a segment. */
    private fun swipe(word: String) = stroke(word.zipWithNext().flatMap { (a, b) ->
        val (p, q) = centre(a) to centre(b)
        (0 until 8).map { t -> floatArrayOf(p[0] + (q[0] - p[0]) * t / 8, p[1] + (q[1] - p[1]) * t / 8) }
    } + listOf(centre(word.last())))

    private fun offered() = (0 until strip.childCount).map { (strip.getChildAt(it) as Button).text.toString() }

    @Test
    fun swipeOffersRankedWordsAndTapCommits() {
        swipe("hello")
        assertEquals("hello", offered().first())
        (strip.getChildAt(0) as Button).performClick()
        assertEquals("hello", editor.editable.toString())
        assertTrue(offered().isEmpty())
        swipe("world")
        assertEquals("world", offered().first())
        // a tap is no gesture: the offer stays
        stroke(listOf(centre('a'), centre('a')))
        assertEquals("world", offered().first())
    }

    @Test
    fun emptySwipeAndMissingDictionaryGiveNoWords() {
        val keyboard = pad.keyboard
        val (x, y) = centre('g').map { it.toInt() }
        val still = ChildHelper().apply { addPointer(x, y, 0, 0); addPointer(x + 1, y, 0, 10) }
        assertEquals(listOf<String>(), NativeSwipe.suggest(ime, listOf("en"), keyboard, FullyDrawnReporter(true, still), false, true))
        // no French word list ships: the load fails and the decoder gives up
        assertNull(NativeSwipe.suggest(ime, listOf("fr"), keyboard, FullyDrawnReporter(true, still), false, true))
        // two fingers are no gesture
        val twoFingers = ChildHelper().apply { addPointer(x, y, 0, 0); addPointer(x + 300, y, 1, 10) }
        assertNull(NativeSwipe.suggest(ime, listOf("en"), keyboard, FullyDrawnReporter(true, twoFingers), false, true))
    }

    /** Long press on [key], then drag [distance] px at [degrees] (screen angles, 90 = down) and release. */
    private fun dial(key: Char, degrees: Double, distance: Float = 100f): Boolean {
        val (x, y) = centre(key).toList()
        val down = SystemClock.uptimeMillis()
        pad.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600))
        val shown = (0 until pad.childCount).any { pad.getChildAt(it) is SymbolDialView }
        val (dx, dy) = distance * Math.cos(Math.toRadians(degrees)).toFloat() to distance * Math.sin(Math.toRadians(degrees)).toFloat()
        pad.dispatchTouchEvent(MotionEvent.obtain(down, down + 700, MotionEvent.ACTION_MOVE, x + dx, y + dy, 0))
        pad.dispatchTouchEvent(MotionEvent.obtain(down, down + 800, MotionEvent.ACTION_UP, x + dx, y + dy, 0))
        assertFalse("the dial closes on release", (0 until pad.childCount).any { pad.getChildAt(it) is SymbolDialView })
        return shown
    }

    @Test
    fun symbolDialCommitsTheChipDraggedTowardAndOnlyOpensWhereItFits() {
        // g's ring "_ & - + ( )" starts on top, a chip every 60 degrees clockwise: down is "+"
        assertTrue(dial('g', 90.0))
        assertEquals("+", editor.editable.toString())
        // h's ":-)" chip sits at 30 degrees and is text output
        assertTrue(dial('h', 30.0))
        assertEquals("+:-)", editor.editable.toString())
        // released inside the dead zone: nothing
        assertTrue(dial('g', 0.0, distance = 5f))
        // q sits at the edge: no ring or half ring fits, so no dial
        assertFalse(dial('q', 90.0, distance = 5f))
        assertEquals("+:-)", editor.editable.toString())
    }
}
