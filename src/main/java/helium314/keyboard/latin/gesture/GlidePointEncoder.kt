/*
 * Writes one point of a gesture stroke: a kind based on its index, a value and two coordinates
 * read from the pointers' IntStack slots at index, and its time relative to the first point.
 */
package helium314.keyboard.latin.gesture

import androidx.compose.runtime.IntStack
import androidx.recyclerview.widget.ChildHelper
import com.google.protobuf.CodedOutputStream

class GlidePointEncoder(
    private val index: Int,
    private val count: Int,
    private val pointers: ChildHelper,
    private val flag: Boolean,
) : (Any?) -> Any? {

    override fun invoke(target: Any?): Any? {
        val encoder = target as CodedOutputStream.OutputStreamEncoder
        // 0 for the first point, 1 for the last one when flag is set, 2 otherwise
        encoder.writeInt32(1, if (index == 0) 0 else if (flag && index == count - 1) 1 else 2)
        // The four stacks act as parallel arrays, so index must be within every stack's slots.
        encoder.writeInt32(2, (pointers.mHiddenViews as IntStack).slots[index])
        encoder.writeFloat((pointers.mCallback as IntStack).slots[index].toFloat(), 3)
        encoder.writeFloat((pointers.mBucket as IntStack).slots[index].toFloat(), 4)
        val slots = (pointers.mViewInRemoveView as IntStack).slots
        // For a first point at 1000 and this point at 1050 the result is 50; an earlier time is
        // clamped to 0. The same value goes into fields 5 and 25.
        val timestamp = (slots[index] - slots[0])
            .coerceAtLeast(0)
        encoder.writeInt32(5, timestamp)
        encoder.writeInt32(25, timestamp)
        return Unit
    }
}
