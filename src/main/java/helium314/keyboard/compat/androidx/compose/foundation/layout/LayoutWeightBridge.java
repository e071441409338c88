package helium314.keyboard.compat.androidx.compose.foundation.layout;

import androidx.compose.ui.Modifier;

/** LayoutWeightElement (what Modifier.weight creates) is an internal class; Java may construct it. */
final class LayoutWeightBridge {
    private LayoutWeightBridge() {}

    static Modifier element(float weight, boolean fill) {
        return new androidx.compose.foundation.layout.LayoutWeightElement(weight, fill);
    }
}
