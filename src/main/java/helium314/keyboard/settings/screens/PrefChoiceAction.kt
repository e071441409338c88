/*
 * Applies the side effects of a settings choice, picked by classId. Ids 0 to 7 take a pair and
 * save its second element as a string under a model key, with 3, 4 and 6 all writing ai_model; id
 * 8 handles a theme style change, and 9 and every other id take a Boolean.
 */
package helium314.keyboard.settings.screens

import android.content.SharedPreferences
import androidx.core.content.edit

import helium314.keyboard.keyboard.KeyboardSwitcher
import helium314.keyboard.keyboard.internal.KeyboardIconsSet

class PrefChoiceAction(private val classId: Int, private val preferences: SharedPreferences) :
    Function1<Any?, Unit> {
    override fun invoke(input: Any?) {
        when (classId) {
            0 -> {
                // The casts throw if input is not a Pair or its second element is not a String; a
                // null second is passed to putString, which the Android editor treats as removing
                // the key.
                val pair = input as Pair<*, *>
                preferences.edit { putString("ai_model_filter", pair.second as String?) }
            }

            1 -> {
                val pair = input as Pair<*, *>
                preferences.edit { putString("ai_conversation_model", pair.second as String?) }
            }

            2 -> {
                val pair = input as Pair<*, *>
                preferences.edit { putString("ai_inline_model", pair.second as String?) }
            }

            3 -> {
                val pair = input as Pair<*, *>
                preferences.edit { putString("ai_model", pair.second as String?) }
            }

            4 -> {
                val pair = input as Pair<*, *>
                preferences.edit { putString("ai_model", pair.second as String?) }
            }

            5 -> {
                val pair = input as Pair<*, *>
                preferences.edit { putString("ai_voice_model", pair.second as String?) }
            }

            6 -> {
                val pair = input as Pair<*, *>
                preferences.edit { putString("ai_model", pair.second as String?) }
            }

            7 -> {
                val pair = input as Pair<*, *>
                preferences.edit { putString("ai_mcp_model", pair.second as String?) }
            }

            8 -> {
                val value = input as String
                if (value != "Holo") {
                    // Because the fallback is "light", a missing key never matches, so only an
                    // explicitly stored holo_white is cleared when a non-Holo style is chosen.
                    if ("holo_white" == preferences.getString("theme_colors", "light")) {
                        preferences.edit { remove("theme_colors") }
                    }
                    if ("holo_white" == preferences.getString("theme_colors_night", "dark")) {
                        preferences.edit { remove("theme_colors_night") }
                    }
                }
                // reset drawable cache
                KeyboardIconsSet.needsReload = true
                // These reloads run for every value, Holo included.
                KeyboardSwitcher.getInstance().setThemeNeedsReload()
            }

            9 -> {
                val value = input as Boolean
                // True changes nothing; false also switches debug_mode off.
                if (!value) preferences.edit { putBoolean("debug_mode", false) }
            }

            else -> {
                val v = input as Boolean
                if (!v) {
                    preferences.edit { putBoolean("show_suggestion_infos", false) }
                }
                // needsRestart is set whether the value is true or false.
                needsRestart = true
            }
        }
    }
}
