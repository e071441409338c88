/*
 * Context helpers for preference files and activity lookup, plus a warning logger that forwards to
 * android.util.Log.
 */
package helium314.keyboard.latin.utils

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.content.SharedPreferences

/* Small app helpers that the keyboard's files call. */

/** The app's preferences. */
fun Context.prefs(): SharedPreferences = getSharedPreferences(packageName + "_preferences", Context.MODE_PRIVATE)

/**
 * Uses the same file name, but read from device-protected storage, which is usable before the user
 * unlocks.
 */
fun Context.protectedPrefs(): SharedPreferences = createDeviceProtectedStorageContext().prefs()

/**
 * Unwraps ContextWrapper chains recursively and gives null when no context in the chain is an
 * Activity.
 */
fun Context.getActivity(): Activity? = this as? Activity ?: (this as? ContextWrapper)?.baseContext?.getActivity()

object Log {
    fun w(tag: String, message: String, e: Throwable?) = android.util.Log.w(tag, message, e)
}
