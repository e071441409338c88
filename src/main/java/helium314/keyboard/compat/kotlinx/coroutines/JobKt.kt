/*
 * Starts a coroutine in scope with the given context and the default start mode, and refuses every
 * other default-argument mask.
 */
package helium314.keyboard.compat.kotlinx.coroutines

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlin.coroutines.Continuation
import kotlin.coroutines.CoroutineContext

/** R8 placed `BuildersKt.launch$default(scope, context, start, block, mask, null)` on JobKt; mask 2 = start default. */
object JobKt {
    @Suppress("UNCHECKED_CAST")
    fun `launch$default`(scope: CoroutineScope, context: CoroutineContext, block: Function2<CoroutineScope, Continuation<Unit>, Any?>, mask: Int): Job {
        // Any mask other than 2 throws IllegalArgumentException before anything is launched.
        require(mask == 2) { "only the default start is supported (mask=$mask)" }
        return scope.launch(context, block = block as suspend CoroutineScope.() -> Unit)
    }
}
