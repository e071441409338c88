/*
 * Builds the decoder parameters message used by configure. classId 0 wraps a classId 1 encoding of
 * the same arguments as field 1. classId 1 writes one locale message per name, then the directory
 * path as field 3, the flag as field 9, and a fixed nested message as field 11.
 */
package helium314.keyboard.latin.gesture

import com.google.protobuf.CodedOutputStream
import java.io.File

class GlideDecoderParamsEncoder(
    private val names: List<String>,
    private val directory: File,
    private val flag: Boolean,
    private val classId: Int,
) : (Any?) -> Any? {

    override fun invoke(target: Any?): Any? {
        val encoder = target as CodedOutputStream.OutputStreamEncoder
        when (classId) {
            0 -> {
                val bytes = encodeMessage {
                    GlideDecoderParamsEncoder(names, directory, flag, 1).invoke(this)
                }
                encoder.writeTag(1)
                encoder.writeUInt32NoTag(bytes.size)
                encoder.write(bytes, bytes.size)
            }
            else -> {
                for (n in names) {
                    val locale = encodeMessage {
                        writeString(n, 1)
                        // Only "en" gets a second string field; every other name carries field 1
                        // alone.
                        if (n == "en") writeString("US", 2)
                    }
                    encoder.writeTag(1)
                    encoder.writeUInt32NoTag(locale.size)
                    encoder.write(locale, locale.size)
                }
                encoder.writeString(directory.absolutePath, 3)
                // field 9 as a varint (tag 72) holding the flag
                encoder.flushIfNotAvailable(11)
                // flushIfNotAvailable reserved the space because bufferUInt32NoTag and the direct
                // buffer store skip capacity checks; the single byte 0 or 1 is the boolean's
                // varint.
                encoder.bufferUInt32NoTag(72)
                encoder.buffer[encoder.position++] = (if (flag) 1 else 0).toByte()
                // Field 11 always holds 1 and 5, whatever the arguments are.
                val bytes = encodeMessage {
                    writeInt32(1, 1)
                    writeInt32(2, 5)
                }
                encoder.writeTag(11)
                encoder.writeUInt32NoTag(bytes.size)
                encoder.write(bytes, bytes.size)
            }
        }
        return Unit
    }
}
