package helium314.keyboard.compat.androidx.compose.ui.node;

import androidx.compose.runtime.CompositionLocalMap;
import androidx.compose.ui.Modifier;
import androidx.compose.ui.layout.MeasurePolicy;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function2;

/**
 * androidx.compose.ui.node.ComposeUiNode is @PublishedApi internal (only inline Layout may use it).
 * Java is not bound by Kotlin's internal, so this bridge hands the very same companion values to
 * Kotlin, typed with Object as the node type. Kotlin reads them as ComposeUiNode.Companion.X.
 */
public final class ComposeUiNode {
    private ComposeUiNode() {}

    // the same values, for call sites that name them on the class itself
    public static final Function0<Object> Constructor = Companion.Constructor;
    public static final Function2<Object, MeasurePolicy, Unit> SetMeasurePolicy = Companion.SetMeasurePolicy;
    public static final Function2<Object, CompositionLocalMap, Unit> SetResolvedCompositionLocals = Companion.SetResolvedCompositionLocals;
    public static final Function2<Object, Integer, Unit> SetCompositeKeyHash = Companion.SetCompositeKeyHash;
    public static final Function2<Object, Modifier, Unit> SetModifier = Companion.SetModifier;

    public static final class Companion {
        private Companion() {}

        private static final androidx.compose.ui.node.ComposeUiNode.Companion C =
                androidx.compose.ui.node.ComposeUiNode.Companion;

        public static final Function0<Object> Constructor = cast(C.getConstructor());
        public static final Function2<Object, MeasurePolicy, Unit> SetMeasurePolicy = cast(C.getSetMeasurePolicy());
        public static final Function2<Object, CompositionLocalMap, Unit> SetResolvedCompositionLocals =
                cast(C.getSetResolvedCompositionLocals());
        public static final Function2<Object, Integer, Unit> SetCompositeKeyHash = cast(C.getSetCompositeKeyHash());
        public static final Function2<Object, Modifier, Unit> SetModifier = cast(C.getSetModifier());

        @SuppressWarnings("unchecked")
        private static <T> T cast(Object o) {
            return (T) o;
        }
    }
}
