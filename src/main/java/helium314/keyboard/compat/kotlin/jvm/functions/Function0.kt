package helium314.keyboard.compat.kotlin.jvm.functions

/** `kotlin.jvm.functions.Function0`, the JVM name of Kotlin's `() -> R`, as the callers import it. */
typealias Function0<R> = () -> R
