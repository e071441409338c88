package helium314.keyboard.compat.androidx.compose.runtime

import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer

/**
 * Runs a @Composable lambda with an explicit composer, as the runtime's own internal
 * invokeComposable does: after the Compose compiler's lowering a `@Composable () -> R` is a
 * `(Composer, Int) -> R`. `changed = 0`: nothing is known to be unchanged, so the body always runs.
 */
@Suppress("UNCHECKED_CAST")
fun <R> invokeComposable(composer: Composer, content: @Composable () -> R): R =
    (content as (Composer, Int) -> R).invoke(composer, 0)
