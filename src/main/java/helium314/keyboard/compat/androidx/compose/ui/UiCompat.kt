package helium314.keyboard.compat.androidx.compose.ui

import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier
import androidx.compose.ui.materialize

/** R8 placed `ComposedModifierKt.materializeModifier` (Kotlin name `Composer.materialize`) on AbsoluteAlignment. */
object AbsoluteAlignment {
    fun materializeModifier(composer: Composer, modifier: Modifier): Modifier = composer.materialize(modifier)
}

/**
 * `Modifier$-CC` is a D8 default-method companion; R8 put an outlined tail of the inline
 * `Updater.set(value: Int, block)` there: remember the value, then schedule the node update.
 * (An import alias `ModifierCC as `Modifier$_CC`` does not resolve under K2 2.2.21, so the object
 * carries the '$' name itself; JVM class helium314/keyboard/compat/androidx/compose/ui/Modifier$_CC.)
 */
object `Modifier$_CC` {
    /** The outlined `remember { MutableInteractionSource() }` body: creates the source and stores it in the slot. */
    fun m(composer: Composer): androidx.compose.foundation.interaction.MutableInteractionSource =
        androidx.compose.foundation.interaction.MutableInteractionSource().also { composer.updateRememberedValue(it) }

    fun <T> m(remembered: Int, composer: Composer, value: Int, block: T.(Int) -> Unit) {
        composer.updateRememberedValue(remembered)
        composer.apply(value, block)
    }
}
