/*
 * Forwards a three-argument rememberComposableLambda to the Compose runtime's five-argument form
 * with changed fixed at 0, so the runtime is told nothing about which arguments are unchanged.
 */
package helium314.keyboard.compat.androidx.compose.runtime.internal;

import androidx.compose.runtime.Composer;
import androidx.compose.runtime.internal.ComposableLambda;

/** R8 placed ComposableLambdaKt.rememberComposableLambda(key, tracked, block, composer, changed) here; tracked = true. */
public final class Expect_jvmKt {
    private Expect_jvmKt() {}

    public static ComposableLambda rememberComposableLambda(int key, Object block, Composer composer) {
        return androidx.compose.runtime.internal.ComposableLambdaKt.rememberComposableLambda(key, true, block, composer, 0);
    }
}
