/*
 * Serves two separate needs from one holder. The current method reads the safe-drawing window
 * insets with the caller's composer and wraps them in Insets. INSTANCE offers an align that
 * forwards to Compose's box scope through LayoutBridge.
 */
package helium314.keyboard.compat.androidx.compose.foundation.layout;

import androidx.compose.foundation.layout.WindowInsets;
import androidx.compose.runtime.Composer;
import androidx.compose.ui.Alignment;
import androidx.compose.ui.Modifier;

/**
 * R8 put BoxScopeInstance (whose `Modifier.align` the call sites use) on FlowRowOverflow's INSTANCE, and the
 * composable getter `WindowInsets.Companion.safeDrawing` behind `FlowRowOverflow.current(composer)`.
 */
public final class FlowRowOverflow {
    private FlowRowOverflow() {}

    /**
     * Must run while composing, because the insets are read through the given composer; each call
     * builds a new wrapper.
     */
    public static Insets current(Composer composer) {
        return new Insets(LayoutCompatKt.safeDrawing(composer));
    }

    public static final class Insets {
        public final WindowInsets safeDrawing;

        Insets(WindowInsets safeDrawing) {
            this.safeDrawing = safeDrawing;
        }
    }

    /**
     * One shared scope object with no state, so a single instance serves every caller.
     */
    public static final BoxScope INSTANCE = new BoxScope();

    public static final class BoxScope {
        private BoxScope() {}

        public Modifier align(Modifier modifier, Alignment alignment) {
            return LayoutBridge.boxAlign(modifier, alignment);
        }
    }
}
