package helium314.keyboard.compat.androidx.compose.runtime.internal

import androidx.compose.runtime.internal.ComposableLambda
import androidx.compose.runtime.internal.composableLambdaInstance

/** The internal ComposableLambdaImpl(key, tracked, block), as composableLambdaInstance makes it. */
fun ComposableLambdaImpl(key: Int, tracked: Boolean, block: Any): ComposableLambda = composableLambdaInstance(key, tracked, block)
