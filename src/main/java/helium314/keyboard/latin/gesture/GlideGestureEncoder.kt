/*
 * Writes a gesture request for the native decoder. classId 0 writes the outer request and embeds a
 * classId 1 encoding of the same stroke as field 2. classId 1 writes pointCount point messages
 * built by GlidePointEncoder from the pointers.
 */
package helium314.keyboard.latin.gesture

import androidx.recyclerview.widget.ChildHelper
import com.google.protobuf.CodedOutputStream
import helium314.keyboard.event.SpecBuilder

class GlideGestureEncoder(
    private val pointCount: Int,
    private val classId: Int,
    private val pointers: ChildHelper,
    private val flag: Boolean,
) : (Any?) -> Any? {

    override fun invoke(target: Any?): Any? {
        val encoder = target as CodedOutputStream.OutputStreamEncoder
        when (classId) {
            0 -> {
                encoder.writeInt32(1, 10)
                // The nested instance reuses every argument but switches to classId 1, so the
                // embedded message holds the points.
                val bytes = SpecBuilder.message(GlideGestureEncoder(pointCount, 1, pointers, flag))
                encoder.writeTag(2)
                encoder.writeUInt32NoTag(bytes.size)
                encoder.write(bytes, bytes.size)
                val rules = encodeMessage {
                    writeInt32(1, 0)
                    // contextVersion is read when the request is encoded, so only earlier changes
                    // are included.
                    writeInt64(2, GoogleGlide.contextVersion)
                    writeInt32(3, 1)
                }
                encoder.writeTag(7)
                encoder.writeUInt32NoTag(rules.size)
                encoder.write(rules, rules.size)
                // Incrementing the shared counter gives each gesture a number above every earlier
                // session or gesture.
                GoogleGlide.sequence++
                encoder.writeInt64(8, GoogleGlide.sequence)
            }
            else -> {
                // With pointCount 0, the message holds only field 2.
                repeat(pointCount) {
                    val point = encodeMessage {
                        GlidePointEncoder(it, pointCount, pointers, flag).invoke(this)
                    }
                    encoder.writeTag(1)
                    encoder.writeUInt32NoTag(point.size)
                    encoder.write(point, point.size)
                }
                encoder.writeInt32(2, 1)
            }
        }
        return Unit
    }
}
