/*
 * Holds one helper that throws IllegalArgumentException with the given message.
 */
package helium314.keyboard.compat.androidx.compose.foundation.layout.internal

/** foundation-layout's internal InlineClassHelperKt.throwIllegalArgumentException. */
object InlineClassHelperKt {
    /**
     * Declared as Nothing, so it never returns normally.
     */
    fun throwIllegalArgumentException(message: String): Nothing = throw IllegalArgumentException(message)
}
