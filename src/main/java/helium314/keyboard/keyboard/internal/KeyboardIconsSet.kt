package helium314.keyboard.keyboard.internal

/** The keyboard's icons; needsReload drops the cached drawables the next time they are read. */
object KeyboardIconsSet {
    @Volatile var needsReload = false
}
