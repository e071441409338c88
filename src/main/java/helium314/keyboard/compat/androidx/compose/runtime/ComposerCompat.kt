@file:OptIn(InternalComposeApi::class)

package helium314.keyboard.compat.androidx.compose.runtime

import androidx.compose.runtime.Composer
import androidx.compose.runtime.CompositionLocalMap
import androidx.compose.runtime.InternalComposeApi
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.Updater

/**
 * Compat layer for Compose code in compiled form (compiled-ABI names -> real API). The package mirrors
 * the library's package with a `helium314.keyboard.compat.` prefix.
 *
 * `ComposerImpl` is the runtime's internal implementation class; everything the call sites
 * call on it exists on the public [Composer] interface (or is provided below), and the runtime
 * passes a ComposerImpl wherever a Composer is expected, so aliasing keeps behaviour identical.
 */
typealias ComposerImpl = Composer

/** `ComposerImpl.end(isNode)` is private; `end(false)` = endGroup/endReplaceGroup, `end(true)` = endNode. */
fun Composer.end(isNode: Boolean) {
    if (isNode) endNode() else endReplaceGroup()
}

/** Call sites pass (flags, parametersChanged); the real member is shouldExecute(parametersChanged, flags). */
fun Composer.shouldExecute(flags: Int, parametersChanged: Boolean): Boolean =
    shouldExecute(parametersChanged, flags)

/**
 * Private `ComposerImpl.currentCompositionLocalScope()`; the public getter returns the same map object
 * (typed CompositionLocalMap, since its real type PersistentCompositionLocalMap is internal).
 */
fun Composer.currentCompositionLocalScope(): CompositionLocalMap = currentCompositionLocalMap

/** R8 merged these runtime statics onto the (private) class AnchoredGroupPath. */
object AnchoredGroupPath {
    /** JVM `Updater.set-impl(Composer, V, Function2)` = `Updater<T>(composer).set(value, block)`. */
    fun <T, V> set_impl(composer: Composer, value: V, block: T.(V) -> Unit) {
        Updater<T>(composer).set(value, block)
    }

    /** `androidx.compose.runtime.updateChangedFlags` is @PublishedApi internal: call it through a Java bridge. */
    fun updateChangedFlags(flags: Int): Int = RuntimeBridge.updateChangedFlags(flags)

    /** SnapshotStateKt.mutableStateOf$default(value, policy, mask, null) with the default policy. */
    fun <T> `mutableStateOf$default`(value: T): MutableState<T> = mutableStateOf(value)
}

/** The internal parcelable state classes behind mutableFloatStateOf / mutableIntStateOf. */
typealias ParcelableSnapshotMutableFloatState = MutableFloatState
typealias ParcelableSnapshotMutableIntState = MutableIntState

/** Top-level `updateChangedFlags` as imported by the call sites (see [AnchoredGroupPath.updateChangedFlags]). */
fun updateChangedFlags(flags: Int): Int = RuntimeBridge.updateChangedFlags(flags)
