package helium314.keyboard.compat.androidx.compose.runtime.internal

import androidx.compose.runtime.internal.ComposableLambda
import androidx.compose.runtime.internal.composableLambdaInstance

/** The internal ComposableLambdaImpl(key, tracked, block), as composableLambdaInstance makes it. */
fun ComposableLambdaImpl(key: Int, tracked: Boolean, block: Any): ComposableLambda = composableLambdaInstance(key, tracked, block)

/** `rememberComposableLambda(key, block, composer)` as the call sites spell it; the real call takes tracked (true) after the key. */
fun rememberComposableLambda(key: Int, block: Any, composer: androidx.compose.runtime.Composer): ComposableLambda =
    Expect_jvmKt.rememberComposableLambda(key, block, composer)
