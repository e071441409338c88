/*
 * Reads single protocol-buffer fields out of an array-backed decoder and renders a text cursor
 * handle, each through a callable that takes two untyped arguments. The two readers take the
 * decoder and a wire tag. If the tag matches, they consume the field from the decoder's shared
 * buffer, advance its position past it, store the value into a captured container and return true.
 * Otherwise they return false and leave the decoder untouched. The third callable takes a composer
 * instead and draws the default cursor handle with a captured modifier.
 */
package helium314.keyboard.latin.gesture

import androidx.compose.foundation.text.DefaultCursorHandle
import androidx.compose.runtime.ComposerImpl
import androidx.compose.runtime.updateChangedFlags
import androidx.compose.ui.Modifier
import com.google.protobuf.CodedInputStream
import com.google.protobuf.Internal
import com.google.protobuf.InvalidProtocolBufferException
import java.io.Serializable
import kotlin.Unit
import kotlin.jvm.internal.Ref

// Lambdas
interface GlideWireLambda : Function2<Any?, Any?, Any?> {

    // Appends a length-delimited bytes field to the captured list when the tag matches
    class BytesFieldReader(
        private val fieldNumber: Int,
        private val value: Serializable
    ) : GlideWireLambda {
        override operator fun invoke(
            input: Any?,
            tag: Any?
        ): Any? {
            // The captured value must really be a mutable list. Otherwise this cast throws before
            // any byte is read.
            @Suppress("UNCHECKED_CAST")
            val builder = value as MutableList<Any?>
            val decoder = input as CodedInputStream.ArrayDecoder
            // A protobuf tag is the field number times 8 plus the wire type, and 2 means
            // length-delimited. So field 3 matches only tag 26.
            if (tag as Int != fieldNumber * 8 + 2) {
                return false
            } else {
                // The varint can decode as a negative int, which the last branch below rejects.
                val size = decoder.readRawVarint32()
                // The copy is taken only when the whole payload lies between pos and limit.
                // Advancing pos afterwards keeps the next read aligned on the following field.
                val bytes = if (size > 0 && size <= (decoder.limit - decoder.pos)) {
                    val start = decoder.pos
                    decoder.buffer.copyOfRange(start, start + size).also {
                        decoder.pos = start + size
                    }
                } else if (size > 0) {
                    throw InvalidProtocolBufferException("While parsing a protocol message, the input ended unexpectedly in the middle of a field.  This could mean either that the input has been truncated or that an embedded message misreported its own length.")
                } else if (size == 0) {
                    // A zero length consumes nothing and yields the shared empty array, not a
                    // fresh one.
                    Internal.EMPTY_BYTE_ARRAY
                } else {
                    throw InvalidProtocolBufferException("CodedInputStream encountered an embedded string or message which claimed to have negative size.")
                }
                // Every matching occurrence appends, so a repeated field collects all its values
                // in input order.
                builder.add(bytes)
                return true
            }
        }
    }

    // Reads a varint field into the captured reference when the tag matches
    class VarintFieldReader(
        private val fieldNumber: Int,
        private val value: Serializable
    ) : GlideWireLambda {
        override operator fun invoke(
            input: Any?,
            tag: Any?
        ): Any? {
            // The result goes into the captured reference, so a later matching tag overwrites an
            // earlier one.
            @Suppress("UNCHECKED_CAST")
            val ref = value as Ref.ObjectRef<Any?>
            val decoder = input as CodedInputStream.ArrayDecoder
            // Wire type 0 is a varint, so field 2 matches tag 16.
            if (tag as Int != fieldNumber * 8) {
                return false
            } else {
                val pos = decoder.pos
                val limit = decoder.limit

                val result: Long
                // With no bytes left, the decoder's own slow path decides what to do.
                if (limit == pos) {
                    result = decoder.readRawVarint64SlowPath()
                } else {
                    val buffer = decoder.buffer
                    val b = buffer[pos]
                    // A non-negative first byte has no continuation bit, so it is the whole value.
                    // For example, byte 5 yields 5 and advances pos by one.
                    if (b >= 0) {
                        decoder.pos = pos + 1
                        result = b.toLong()
                    } else if (limit - (pos + 1) < 9) {
                        result = decoder.readRawVarint64SlowPath()
                    } else {
                        // Unrolled varint decoding; each step folds in 7 more bits
                        val x1 = (buffer[pos + 1].toInt() shl 7) xor b.toInt()
                        // Bytes are sign-extended, so the sign of each partial result shows
                        // whether the latest byte ended the varint. For 300, encoded as 0xAC 0x02,
                        // x1 is 0xFFFFFEAC and negative, and xoring with -128 gives 300 with pos
                        // advanced by two.
                        if (x1 < 0) {
                            result = (x1 xor -128).toLong()
                            decoder.pos = pos + 2
                        } else {
                            val x2 = (buffer[pos + 2].toInt() shl 14) xor x1
                            if (x2 >= 0) {
                                result = (x2 xor 0x3f80).toLong()
                                decoder.pos = pos + 3
                            } else {
                                val x3 = x2 xor (buffer[pos + 3].toInt() shl 21)
                                if (x3 < 0) {
                                    result = (-2080896 xor x3).toLong()
                                    decoder.pos = pos + 4
                                } else {
                                    val x4 = x3.toLong() xor (buffer[pos + 4].toLong() shl 28)
                                    // From the fifth byte on, the partial result is widened to
                                    // Long so shifts of 28 and more keep every bit.
                                    if (x4 < 0L) {
                                        val x5 = x4 xor (buffer[pos + 5].toLong() shl 35)
                                        if (x5 < 0L) {
                                            result = -34093383808L xor x5
                                            decoder.pos = pos + 6
                                        } else {
                                            val x6 = x5 xor (buffer[pos + 6].toLong() shl 42)
                                            if (x6 >= 0L) {
                                                result = x6 xor 4363953127296L
                                                decoder.pos = pos + 7
                                            } else {
                                                val x7 = x6 xor (buffer[pos + 7].toLong() shl 49)
                                                if (x7 >= 0L) {
                                                    val x8 = x7 xor (buffer[pos + 8].toLong() shl 56) xor 0xfe03f80fe03f80L
                                                    if (x8 < 0L) {
                                                        // A tenth byte with its high bit set means the
                                                        // varint runs past ten bytes. That case is handed to
                                                        // the slow path rather than decoded here.
                                                        if (buffer[pos + 9] < 0) {
                                                            result = decoder.readRawVarint64SlowPath()
                                                        } else {
                                                            result = x8
                                                            decoder.pos = pos + 10
                                                        }
                                                    } else {
                                                        result = x8
                                                        decoder.pos = pos + 9
                                                    }
                                                } else {
                                                    result = -558586000294016L xor x7
                                                    decoder.pos = pos + 8
                                                }
                                            }
                                        }
                                    } else {
                                        result = x4 xor 266354560L
                                        decoder.pos = pos + 5
                                    }
                                }
                            }
                        }
                    }
                }

                // The reference is written only after pos has been advanced past the whole varint.
                ref.element = result
                return true
            }
        }
    }

    // Recomposes the default cursor handle
    class CursorHandleContent(
        private val value: Modifier,
        changed: Int,
        private val defaultMask: Int
    ) : GlideWireLambda {
        override operator fun invoke(
            composer: Any?,
            changed: Any?
        ): Any {
            // The changed flags are always recomputed from 1 instead of being taken from the
            // arguments, while the captured mask is passed through unchanged.
            DefaultCursorHandle(
                value,
                composer as ComposerImpl,
                updateChangedFlags(1),
                defaultMask
            )
            // The function type requires a return value, so drawing the handle yields Unit.
            return Unit
        }
    }
}
