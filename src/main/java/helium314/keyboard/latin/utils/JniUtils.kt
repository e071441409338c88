package helium314.keyboard.latin.utils

object JniUtils {
    /** Whether a native gesture library is loaded; none ships, so gestures use the Kotlin decoder. */
    @JvmField var sHaveGestureLib = false
}
