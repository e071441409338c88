/*
 * Reads and writes the private state of the holder that rememberSaveable keeps, and calls its
 * register(), by reflection on the receiver's runtime class; each access looks its member up again
 * by name.
 */
@file:Suppress("UNCHECKED_CAST")

package helium314.keyboard.compat.androidx.compose.runtime.saveable

import androidx.compose.runtime.RememberObserver
import androidx.compose.runtime.saveable.SaveableStateRegistry
import androidx.compose.runtime.saveable.Saver

/** rememberSaveable's internal holder; its private fields and register() are reached by reflection. */
@Suppress("UNUSED_TYPEALIAS_PARAMETER")
typealias SaveableHolder<T> = RememberObserver

/**
 * getDeclaredField finds only fields declared on that exact class, not inherited ones, and throws
 * NoSuchFieldException for any other name.
 */
private fun RememberObserver.field(name: String) = javaClass.getDeclaredField(name).apply { isAccessible = true }

var RememberObserver.registry: SaveableStateRegistry?
    get() = field("registry").get(this) as SaveableStateRegistry?
    set(v) = field("registry").set(this, v)
/**
 * A null field value fails the cast to non-null String.
 */
var RememberObserver.key: String
    get() = field("key").get(this) as String
    set(v) = field("key").set(this, v)
var RememberObserver.saver: Saver<Any?, Any>
    get() = field("saver").get(this) as Saver<Any?, Any>
    set(v) = field("saver").set(this, v)
var RememberObserver.value: Any?
    get() = field("value").get(this)
    set(v) = field("value").set(this, v)
var RememberObserver.inputs: Array<Any?>
    get() = field("inputs").get(this) as Array<Any?>
    set(v) = field("inputs").set(this, v)
var RememberObserver.entry: SaveableStateRegistry.Entry?
    get() = field("entry").get(this) as SaveableStateRegistry.Entry?
    set(v) = field("entry").set(this, v)

fun RememberObserver.register() {
    // Exceptions thrown inside register() arrive wrapped in InvocationTargetException.
    javaClass.getDeclaredMethod("register").apply { isAccessible = true }.invoke(this)
}
