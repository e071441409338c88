package helium314.keyboard.compat.androidx.compose.runtime.internal

import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.ComposableLambda
import androidx.compose.runtime.internal.rememberComposableLambda
import helium314.keyboard.compat.androidx.compose.runtime.invokeComposable

/** ComposableLambdaKt.rememberComposableLambda(key, tracked = true, block) with the call site's composer. */
object Expect_jvmKt {
    fun rememberComposableLambda(key: Int, block: Any, composer: Composer): ComposableLambda =
        invokeComposable(composer) { rememberComposableLambda(key, true, block) }
}
