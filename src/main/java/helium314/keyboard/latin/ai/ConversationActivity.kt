/*
 * Hosts the conversation screen in a Compose activity and turns each incoming intent into a
 * LaunchIntent held in Compose state, so both the first and later intents recompose
 * ConversationScreen, which can reset it to None through onReset.
 */
package helium314.keyboard.latin.ai

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import helium314.keyboard.latin.utils.Theme

class ConversationActivity : ComponentActivity() {

    private var launchIntent by mutableStateOf<LaunchIntent>(LaunchIntent.None)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Assigned before setContent, so it is already set when the screen is first composed.
        AiServiceSync.appContext = applicationContext
        enableEdgeToEdge()
        launchIntent = SecureApiKeys.parseIntent(intent)
        setContent {
            Theme(false) {
                ConversationScreen(
                    onClose = { finish() },
                    onLaunch = { target -> startActivity(target) },
                    launchIntent = launchIntent,
                    onReset = { launchIntent = LaunchIntent.None },
                )
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Stores the new intent so later getIntent calls return it instead of the launching one.
        setIntent(intent)
        launchIntent = SecureApiKeys.parseIntent(intent)
    }
}
