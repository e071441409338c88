/*
 * Wraps a one-argument string callback and a fixed string as a no-argument action.
 */
package helium314.keyboard.latin.ai

import kotlin.jvm.functions.Function0
import kotlin.jvm.functions.Function1

/** Passes the stored string to the callback; every variant does the same. */
class StringCallbackAction(val fn: Function1<String, Unit>, val suggestion: String, val classId: Int) : Function0<Unit> {
    override fun invoke() {
        when (classId) {
            0 -> {
                // fn runs at once on the caller's thread and gets the same suggestion on every
                // call.
                fn.invoke(suggestion)
            }
            1 -> {
                fn.invoke(suggestion)
            }
            2 -> {
                fn.invoke(suggestion)
            }
            else -> {
                fn.invoke(suggestion)
            }
        }
    }
}
