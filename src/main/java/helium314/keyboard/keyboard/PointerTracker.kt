package helium314.keyboard.keyboard

object PointerTracker {
    /** The travel (px) below which a pointer counts as not moved; the keyboard view sets it from the density. */
    @JvmField var sPointerStep = 0f
}
