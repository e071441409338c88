/*
 * Exposes the Reorderable library's drag state and item wrapper to Kotlin by forwarding each read
 * to ReorderableBridge. The item wrapper is handed the current composer. The dragged item's offset
 * arrives as a packed Long and is unpacked here.
 */
package helium314.keyboard.compat.sh.calvin.reorderable

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector2D
import androidx.compose.foundation.gestures.Orientation
import androidx.compose.runtime.Composable
import androidx.compose.runtime.currentComposer
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import sh.calvin.reorderable.ReorderableCollectionItemScope
import sh.calvin.reorderable.ReorderableLazyCollectionState

/** The Reorderable library's internal drag state, as the tree's copy of its ReorderableItem reads it. */
val ReorderableLazyCollectionState<*>.orientation: Orientation
    get() = ReorderableBridge.orientation(this)

/**
 * Read by reflection on every access; a missing or failing accessor surfaces as
 * IllegalStateException.
 */
val ReorderableLazyCollectionState<*>.draggingItemKey: Any?
    get() = ReorderableBridge.draggingItemKey(this)

/**
 * The Long holds x as float bits in its high 32 bits and y in its low 32; e.g. 0x3F800000_40000000
 * unpacks to Offset(1f, 2f).
 */
val ReorderableLazyCollectionState<*>.draggingItemOffset: Offset
    get() = ReorderableBridge.draggingItemOffset(this).let { Offset(Float.fromBits((it ushr 32).toInt()), Float.fromBits(it.toInt())) }

val ReorderableLazyCollectionState<*>.previousDraggingItemKey: Any?
    get() = ReorderableBridge.previousDraggingItemKey(this)

val ReorderableLazyCollectionState<*>.previousDraggingItemOffset: Animatable<Offset, AnimationVector2D>
    get() = ReorderableBridge.previousDraggingItemOffset(this)

/** The library's internal item wrapper (drag handles and the dragging flag for [content]). */
@Composable
fun ReorderableCollectionItem(
    state: ReorderableLazyCollectionState<*>, key: Any, modifier: Modifier, enabled: Boolean, dragging: Boolean,
    content: @Composable ReorderableCollectionItemScope.(isDragging: Boolean) -> Unit,
) = ReorderableBridge.collectionItem(state, key, modifier, enabled, dragging, content, currentComposer)
