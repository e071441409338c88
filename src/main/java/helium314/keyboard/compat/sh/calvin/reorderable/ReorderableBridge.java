package helium314.keyboard.compat.sh.calvin.reorderable;

import androidx.compose.animation.core.Animatable;
import androidx.compose.animation.core.AnimationVector2D;
import androidx.compose.foundation.gestures.Orientation;
import androidx.compose.runtime.Composer;
import androidx.compose.ui.Modifier;
import androidx.compose.ui.geometry.Offset;

import kotlin.jvm.functions.Function4;
import sh.calvin.reorderable.ReorderableLazyCollectionKt;
import sh.calvin.reorderable.ReorderableLazyCollectionState;

/**
 * The Reorderable library's drag state and item wrapper that the tree's ReorderableItem reads are
 * Kotlin-internal or private; Java is not bound by that, and their compiled forms are public.
 */
final class ReorderableBridge {
    private ReorderableBridge() {}

    static Orientation orientation(ReorderableLazyCollectionState<?> state) {
        return state.getOrientation$reorderable_release();
    }

    /** javac refuses the synthetic accessor, so it is looked up by name. */
    static Object draggingItemKey(ReorderableLazyCollectionState<?> state) {
        return call("access$getDraggingItemKey", state);
    }

    /** The packed Offset; the getter's mangled name is no Java identifier, so it is looked up by name. */
    static long draggingItemOffset(ReorderableLazyCollectionState<?> state) {
        return (Long) call("getDraggingItemOffset-F1C5BW0$reorderable_release", state);
    }

    private static Object call(String name, ReorderableLazyCollectionState<?> state) {
        try {
            for (java.lang.reflect.Method m : ReorderableLazyCollectionState.class.getMethods()) {
                if (m.getName().equals(name)) {
                    return m.getParameterCount() == 0 ? m.invoke(state) : m.invoke(null, state);
                }
            }
            throw new NoSuchMethodException(name);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    static Object previousDraggingItemKey(ReorderableLazyCollectionState<?> state) {
        return state.getPreviousDraggingItemKey$reorderable_release();
    }

    static Animatable<Offset, AnimationVector2D> previousDraggingItemOffset(ReorderableLazyCollectionState<?> state) {
        return state.getPreviousDraggingItemOffset$reorderable_release();
    }

    @SuppressWarnings({"rawtypes", "unchecked"})
    static void collectionItem(ReorderableLazyCollectionState<?> state, Object key, Modifier modifier,
                               boolean enabled, boolean dragging, Object content, Composer composer) {
        ReorderableLazyCollectionKt.ReorderableCollectionItem(state, key, modifier, enabled, dragging,
                (Function4) content, composer, 0, 0);
    }

    static java.util.HashSet<Object> reorderableKeys(sh.calvin.reorderable.ReorderableLazyListState state) {
        return state.getReorderableKeys$reorderable_release();
    }
}
