/*
 * Sets AiServiceSync's context, resets navigation to the AI settings screen, installs back
 * handling, then composes the screen that SettingsDestination.navTarget names. That flow lives in
 * an object and outlives the activity, so resetting it in onCreate makes every new or recreated
 * activity open on AI settings.
 */
package helium314.keyboard.settings

import android.content.Context
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.OnBackPressedCallback
import androidx.activity.compose.setContent
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import helium314.keyboard.latin.ai.AiServiceSync
import helium314.keyboard.settings.screens.AISettingsScreen
import helium314.keyboard.settings.screens.ModelWizardScreen

/** The launcher: hosts the AI settings screen and, through SettingsDestination, the Model Wizard. */
class SettingsActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Assigned before setContent, so it is in place before either screen is composed.
        AiServiceSync.appContext = applicationContext
        // This name matches the file used by Android's default shared preferences.
        val prefs = getSharedPreferences("${packageName}_preferences", Context.MODE_PRIVATE)
        SettingsDestination.navigateTo(SettingsDestination.AISettings)
        // back from another screen returns to the AI settings; from there it leaves
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                if (SettingsDestination.navTarget.value != SettingsDestination.AISettings)
                    SettingsDestination.navigateTo(SettingsDestination.AISettings)
                else finish()
            }
        })
        setContent {
            MaterialTheme {
                Surface {
                    // collectAsState recomposes this block on each navigateTo. Any target other
                    // than ModelWizard, known or not, shows the AI settings screen.
                    val target by SettingsDestination.navTarget.collectAsState()
                    when (target) {
                        SettingsDestination.ModelWizard -> ModelWizardScreen(prefs)
                        else -> AISettingsScreen(prefs)
                    }
                }
            }
        }
    }
}
