package helium314.keyboard.compat.androidx.compose.foundation.layout;

import androidx.compose.ui.Alignment;
import androidx.compose.ui.Modifier;

/** R8 put BoxScopeInstance (whose `Modifier.align` the call sites use) on FlowRowOverflow's INSTANCE. */
public final class FlowRowOverflow {
    private FlowRowOverflow() {}

    public static final BoxScope INSTANCE = new BoxScope();

    public static final class BoxScope {
        private BoxScope() {}

        public Modifier align(Modifier modifier, Alignment alignment) {
            return LayoutBridge.boxAlign(modifier, alignment);
        }
    }
}
