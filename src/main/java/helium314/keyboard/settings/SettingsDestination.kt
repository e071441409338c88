package helium314.keyboard.settings

import kotlinx.coroutines.flow.MutableStateFlow

/** The settings screen shown by SettingsActivity; navigateTo switches it. */
object SettingsDestination {
    const val AISettings = "ai_settings"
    const val ModelWizard = "model_wizard"

    val navTarget = MutableStateFlow(AISettings)

    fun navigateTo(target: String) {
        navTarget.value = target
    }
}
