/*
 * Holds the arguments for one editable preference field and, when called as a two-argument
 * function with a composer, runs SettingsFieldsKt.EditablePrefField_C8P7m18 with them. The second
 * argument is ignored and the call returns Unit.
 */
package helium314.keyboard.settings.screens

import android.content.SharedPreferences
import helium314.keyboard.compat.androidx.compose.runtime.AnchoredGroupPath
import helium314.keyboard.compat.androidx.compose.runtime.ComposerImpl

class EditablePrefFieldRestart(
    @JvmField val prefs: SharedPreferences,
    @JvmField val key: String,
    @JvmField val defaultValue: String,
    @JvmField val title: String,
    @JvmField val placeholder: String,
    @JvmField val keyboardType: Int,
    @JvmField val isPassword: Boolean,
    @JvmField val changedFlags: Int,
    @JvmField val defaultFlags: Int
) : (Any?, Any?) -> Any {
    override fun invoke(composer: Any?, changed: Any?): Any {
        // The cast throws ClassCastException if anything other than a ComposerImpl is passed.
        val impl = composer as ComposerImpl
        // recomposition of the field reuses the flags captured at creation
        val updateChangedFlags = AnchoredGroupPath.updateChangedFlags(changedFlags or 1)
        SettingsFieldsKt.EditablePrefField_C8P7m18(prefs, key, defaultValue, title, placeholder, keyboardType, isPassword, impl, updateChangedFlags, defaultFlags)
        return Unit
    }
}
