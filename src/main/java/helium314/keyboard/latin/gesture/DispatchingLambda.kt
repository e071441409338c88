/*
 * Packs several unrelated single-argument callbacks into one class, picked by classId. They encode
 * a key as protobuf, schedule nested lazy-layout precomposition, put a candidate into a text
 * buffer, insert into a list, toggle one entry of a boolean list state, and filter color settings
 * by prefix. value and captured mean different things in each branch. The result is Unit unless a
 * branch returns its own.
 */
package helium314.keyboard.latin.gesture

import androidx.collection.internal.Lock
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.foundation.lazy.layout.LazyLayoutPrefetchState
import androidx.compose.foundation.text.input.TextFieldBuffer
import androidx.compose.foundation.text.input.internal.imeReplace
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.text.TextRange
import com.google.protobuf.CodedOutputStream
import helium314.keyboard.keyboard.ColorSetting
import helium314.keyboard.keyboard.Key

class DispatchingLambda(
    private val value: Int,
    private val captured: Any?,
    private val classId: Int,
) : (Any?) -> Any? {

    /**
     * This constructor only swaps the first two parameters, so it builds the same object with
     * captured passed first.
     */
    constructor(captured: Any?, value: Int, classId: Int) : this(value, captured, classId)

    override fun invoke(target: Any?): Any? {
        when (classId) {
            0 -> {
                val key = captured as Key
                val encoder = target as CodedOutputStream.OutputStreamEncoder
                encoder.writeInt32(1, value)
                // The coordinates are key centers: a key at x 100 with width 40 gives 120.
                encoder.writeFloat(2, key.x + key.width / 2f)
                encoder.writeFloat(3, key.y + key.height / 2f)
                encoder.writeFloat(4, key.width.toFloat())
                encoder.writeFloat(5, key.height.toFloat())
                // value is a code point. A value above 0xFFFF becomes a surrogate pair, and an
                // invalid one makes toChars throw IllegalArgumentException.
                encoder.writeString(9, String(Character.toChars(value)))
                return Unit
            }
            1 -> {
                val impl = target as LazyLayoutPrefetchState.NestedPrefetchScopeImpl
                val currentThreadSnapshot: Snapshot? = Lock.getCurrentThreadSnapshot()
                val readObserver = currentThreadSnapshot?.readObserver
                Lock.restoreNonObservable(
                    currentThreadSnapshot,
                    Lock.makeCurrentNonObservable(currentThreadSnapshot),
                    readObserver
                )
                // A count of -1 means unset and falls back to 2, so items value and value+1 are
                // precomposed.
                val childCount = if (impl.nestedPrefetchItemCount != -1) impl.nestedPrefetchItemCount else 2
                for (i in 0 until childCount) impl.schedulePrecomposition(value + i)
            }
            2 -> {
                val candidate = captured as String
                val buffer = target as TextFieldBuffer
                val composition = buffer.composition
                // The candidate replaces the active composition if there is one, otherwise the
                // selection; a collapsed selection makes this a plain insert.
                if (composition != null) {
                    buffer.imeReplace(composition.start, composition.end, candidate)
                } else {
                    val selection = buffer.selectionInChars
                    buffer.imeReplace(selection.start, selection.end, candidate)
                }
                val selection = buffer.selectionInChars
                // Positive value: selection.start 10 with value 1 gives 10. Otherwise the
                // candidate length is subtracted: start 10, value 0 and a three-letter candidate
                // give 7.
                val cursor = if (value > 0) selection.start + value - 1 else selection.start + value - candidate.length
                // Clamping keeps large offsets inside the text, placing the cursor at either end.
                val position = cursor.coerceIn(0, buffer.length)
                buffer.selection = TextRange(position, position)
            }
            3 -> {
                @Suppress("UNCHECKED_CAST")
                val source = captured as Collection<Any?>
                @Suppress("UNCHECKED_CAST")
                return (target as MutableList<Any?>).addAll(value, source)
            }
            4 -> {
                @Suppress("UNCHECKED_CAST")
                val state = captured as MutableState<List<Boolean>>
                val enabled = target as Boolean
                // A new list is assigned so the state sees a new value. Only the entry at index
                // value changes, so an out-of-range value leaves every entry as it was.
                state.value = state.value.mapIndexed { index, checked -> if (value == index) enabled else checked }
            }
            else -> {
                @Suppress("UNCHECKED_CAST")
                val colors = captured as ArrayList<ColorSetting>
                val prefix = target as String
                var list: List<ColorSetting?> = colors.filter { color ->
                    color.displayName.split(" ", "_").any { word -> word.startsWith(prefix, ignoreCase = true) }
                }
                // With value 2, a null entry is put ahead of the matches.
                if (value == 2) list = listOf(null) + list
                return list
            }
        }
        return Unit
    }
}
