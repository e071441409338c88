/*
 * Implements one function whose branch is picked by classId: a JSON entry filter, a prefetch
 * scheduler, or scaling an Int by value, which acts as limit, start index or factor.
 */
package helium314.keyboard.latin.gesture

import androidx.collection.internal.Lock
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.layout.LazyLayoutPrefetchState.NestedPrefetchScopeImpl
import androidx.compose.runtime.snapshots.Snapshot
import org.json.JSONObject

// Shared function object; the behaviour is selected by classId.
class GlideCatalogFunctions(private val value: Int, private val classId: Int) : (Any?) -> Any? {

    /**
     * Fixes classId to 1, so value becomes the first index precomposed.
     */
    constructor(state: LazyListState, value: Int) : this(value, 1)

    override fun invoke(input: Any?): Any? {
        return when (classId) {
            0 -> {
                val json = input as JSONObject
                // All three fields must match and minSdk must not exceed value; a missing key
                // makes getInt or getString throw.
                json.getInt("bridge") == 1 && json.getString("abi") == "arm64-v8a"
                        && json.getInt("minSdk") <= value
            }
            1 -> {
                val scope = input as NestedPrefetchScopeImpl
                val snapshot: Snapshot? = Lock.getCurrentThreadSnapshot()
                val observer = snapshot?.readObserver
                Lock.restoreNonObservable(snapshot, Lock.makeCurrentNonObservable(snapshot), observer)
                var count = scope.nestedPrefetchItemCount
                if (count == -1) {
                    // A count of -1 falls back to two items, so with value 5 indices 5 and 6 are
                    // scheduled.
                    count = 2
                }
                for (i in 0 until count) {
                    scope.schedulePrecomposition(value + i)
                }
                Unit
            }
            // With value 3 and input 4, ids 2 and 4 return 12; other ids return -12.
            2, 4 -> (input as Int) * value
            else -> -(input as Int) * value
        }
    }
}
