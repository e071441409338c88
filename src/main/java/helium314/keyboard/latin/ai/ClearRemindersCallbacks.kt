/*
 * Implements one function object that runs one of several unrelated actions, chosen by classId, on
 * its single argument. The captured value holds each branch's context and is cast to a type that
 * fits that branch. The extra value means something different in each branch: a number shown in a
 * message, a start index, a list position, or a flag. Branches with no useful result return Unit.
 */
package helium314.keyboard.latin.ai

import android.app.AlertDialog
import android.widget.Toast
import androidx.collection.internal.Lock
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.foundation.lazy.layout.LazyLayoutPrefetchState.NestedPrefetchScopeImpl
import androidx.compose.runtime.MutableState
import helium314.keyboard.keyboard.ColorSetting
import helium314.keyboard.latin.LatinIME

// Several unrelated one-argument callbacks, selected by classId
class ClearRemindersCallbacks(val extra: Int, val classId: Int, val captured: Any?) : (Any?) -> Any? {
    // Inserts the captured collection into the argument list at index `extra`
    constructor(index: Int, collection: Collection<*>) : this(index, 2, collection)

    /**
     * Every cast assumes that captured and arg match the branch, so a mismatch throws
     * ClassCastException. Any classId other than 0 to 3 falls into the else branch.
     */
    override fun invoke(arg: Any?): Any? = when (classId) {
        0 -> {
            val imeRef: LatinIME = captured as LatinIME
            val dialog = arg as AlertDialog
            // Exceptions from marking reminders read, or from refreshing the accent, are swallowed
            // so that the toast and dismiss still run.
            try {
                ReminderStore.markAllRead(imeRef)
            } catch (_: Exception) {}
            try {
                imeRef.mSuggestionStripView?.refreshReminderAccent()
            } catch (_: Exception) {}
            Toast.makeText(imeRef, "Cleared ${extra} reminders", Toast.LENGTH_SHORT).show()
            dialog.dismiss()
            Unit
        }
        1 -> {
            val state = captured as LazyGridState
            val scope = arg as NestedPrefetchScopeImpl
            val currentThreadSnapshot = Lock.getCurrentThreadSnapshot()
            val readObserver = currentThreadSnapshot?.readObserver
            Lock.restoreNonObservable(
                currentThreadSnapshot,
                Lock.makeCurrentNonObservable(currentThreadSnapshot),
                readObserver
            )
            // -1 means no explicit count was requested; fall back to 2
            var itemCount = scope.nestedPrefetchItemCount
            // The loop schedules indices from extra to extra plus itemCount minus one. For
            // example, extra 10 with a count of -1 becomes 2, so indices 10 and 11 are scheduled.
            if (itemCount == -1) {
                itemCount = 2
            }
            for (i in 0 until itemCount) {
                scope.schedulePrecomposition(extra + i)
            }
            Unit
        }
        2 -> {
            @Suppress("UNCHECKED_CAST")
            val collection = captured as Collection<Any?>
            @Suppress("UNCHECKED_CAST")
            (arg as MutableList<Any?>).addAll(extra, collection)
        }
        3 -> {
            @Suppress("UNCHECKED_CAST")
            val state = captured as MutableState<List<Boolean>>
            val newValue = arg as Boolean
            // Builds a new list so the state's value is replaced. An extra outside the range
            // changes nothing: [false, false], extra 5 stays [false, false].
            state.value = state.value.mapIndexed { index, value -> if (extra == index) newValue else value }
            Unit
        }
        else -> {
            @Suppress("UNCHECKED_CAST")
            val colors = captured as ArrayList<ColorSetting>
            val searchQuery = arg as String
            var filtered: List<ColorSetting?> = colors.filter { setting: ColorSetting ->
                setting.displayName.split(" ", "_").any { word: String -> word.startsWith(searchQuery, ignoreCase = true) }
            }
            // An extra of 2 puts a null entry first.
            if (extra == 2) {
                filtered = filtered.toMutableList().apply { add(0, null) }
            }
            filtered
        }
    }
}
