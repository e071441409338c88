package helium314.keyboard.compat.androidx.compose.runtime

import androidx.compose.runtime.MutableState

// The runtime's internal state classes; mutableStateOf & co. return them under these interfaces.
typealias ParcelableSnapshotMutableState<T> = MutableState<T>
