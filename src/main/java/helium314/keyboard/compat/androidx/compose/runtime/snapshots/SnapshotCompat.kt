package helium314.keyboard.compat.androidx.compose.runtime.snapshots

import androidx.compose.runtime.snapshots.Snapshot

/** Snapshot.makeCurrent / restoreCurrent are internal; unsafeEnter / unsafeLeave do the same. */
fun Snapshot.makeCurrent(): Snapshot? = unsafeEnter()

fun Snapshot.restoreCurrent(snapshot: Snapshot?) = unsafeLeave(snapshot)
