package helium314.keyboard.compat.androidx.compose.foundation.layout;

import androidx.compose.ui.Alignment;
import androidx.compose.ui.Modifier;

/** Kotlin-internal (@PublishedApi) layout members, reached from Java, which Kotlin's internal does not bind. */
final class LayoutBridge {
    private LayoutBridge() {}

    static Modifier boxAlign(Modifier modifier, Alignment alignment) {
        return androidx.compose.foundation.layout.BoxScopeInstance.INSTANCE.align(modifier, alignment);
    }

    static Modifier horizontalAlign(Alignment.Horizontal alignment) {
        return new androidx.compose.foundation.layout.HorizontalAlignElement(alignment);
    }
}
