/*
 * Forwards Java callers to Compose's Box layout internals. It offers three static, stateless
 * calls: a measure policy for an alignment, a Box with no content composed with the caller's
 * composer, and the placement of one child through a reflective call to a synthetic accessor.
 */
package helium314.keyboard.compat.androidx.compose.foundation.layout;

import androidx.compose.ui.Alignment;
import androidx.compose.ui.layout.Measurable;
import androidx.compose.ui.layout.MeasurePolicy;
import androidx.compose.ui.layout.Placeable;
import androidx.compose.ui.unit.LayoutDirection;

/** BoxKt.maybeCachedBoxMeasurePolicy is @PublishedApi internal; Java may call it. */
public final class BoxKt {
    private BoxKt() {}

    /**
     * Returns the policy Compose hands back for this alignment and flag, unchanged.
     */
    public static MeasurePolicy maybeCachedBoxMeasurePolicy(Alignment alignment, boolean propagateMinConstraints) {
        return androidx.compose.foundation.layout.BoxKt.maybeCachedBoxMeasurePolicy(alignment, propagateMinConstraints);
    }

    /** The compiled `Box(modifier)` (no content), called with the explicit composer. */
    public static void Box(androidx.compose.ui.Modifier modifier, androidx.compose.runtime.Composer composer, int changed) {
        // The changed flags are passed through as given, so Compose's skipping sees the caller's
        // own bits.
        androidx.compose.foundation.layout.BoxKt.Box(modifier, composer, changed);
    }

    /** The private placeInBox, through its synthetic accessor (which javac doesn't let one call directly). */
    public static void _access$placeInBox(Placeable.PlacementScope scope, Placeable placeable, Measurable measurable,
                                          LayoutDirection layoutDirection, int width, int height, Alignment alignment) {
        try {
            // The accessor is looked up by name on every call, with no cache. The seven parameter
            // classes must match its signature exactly, and the null target marks it as static.
            androidx.compose.foundation.layout.BoxKt.class.getMethod("access$placeInBox", Placeable.PlacementScope.class, Placeable.class,
                    Measurable.class, LayoutDirection.class, int.class, int.class, Alignment.class)
                .invoke(null, scope, placeable, measurable, layoutDirection, width, height, alignment);
        } catch (ReflectiveOperationException e) {
            // A failed lookup or access, or an exception thrown inside the placement itself (which
            // arrives wrapped as InvocationTargetException), surfaces as an unchecked
            // IllegalStateException.
            throw new IllegalStateException(e);
        }
    }
}
