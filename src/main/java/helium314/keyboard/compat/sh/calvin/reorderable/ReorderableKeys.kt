package helium314.keyboard.compat.sh.calvin.reorderable

import sh.calvin.reorderable.ReorderableLazyListState

/** `ReorderableLazyListState.reorderableKeys` is Kotlin-internal; its compiled getter is public. */
val ReorderableLazyListState.reorderableKeys: HashSet<Any?>
    get() = ReorderableBridge.reorderableKeys(this)
