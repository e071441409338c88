/*
 * Wraps a settings tab as a composable function value: invoke renders GeneralTab when classId is 0
 * and VoiceTab otherwise, handing both the same preferences, model lists and composer.
 */
package helium314.keyboard.settings.screens

import android.content.SharedPreferences

import androidx.compose.runtime.Composer
import androidx.compose.runtime.updateChangedFlags

class AISettingsTabContent(
    private val preferences: SharedPreferences,
    private val models: List<Pair<*, *>>,
    private val availableModels: List<Pair<*, *>>,
    changed: Int,
    private val classId: Int
) : Function2<Composer, Int, Unit> {
    override fun invoke(composer: Composer, changed: Int) {
        // Only 0 selects GeneralTab; every other classId, negative ones included, falls through to
        // VoiceTab.
        when (classId) {
            0 -> {
                GeneralTab(
                    preferences,
                    models,
                    availableModels,
                    composer,
                    updateChangedFlags(433)
                )
            }

            else -> {
                VoiceTab(preferences, models, availableModels, composer, updateChangedFlags(433))
            }
        }
    }
}
