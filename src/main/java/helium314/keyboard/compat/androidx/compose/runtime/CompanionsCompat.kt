package helium314.keyboard.compat.androidx.compose.runtime

/** `Composer.Companion` as the compiled code names its class. */
object `Composer$Companion` {
    val Empty: Any = androidx.compose.runtime.Composer.Empty
}
