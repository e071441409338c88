package helium314.keyboard.settings

import android.content.Intent
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.onNodeWithText
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AISettingsScreenTest : SettingsTestBase() {
    @Test fun launcherOpensAiSettingsAndTabsSwitch() {
        val context = ApplicationProvider.getApplicationContext<android.content.Context>()
        val launcher = context.packageManager.queryIntentActivities(
            Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(context.packageName), 0)
        assertEquals(SettingsActivity::class.java.name, launcher.first().activityInfo.name)
        launch()
        rule.onNodeWithText("Model filter").assertIsDisplayed()
        tab("Voice")
        rule.onNodeWithText("Whisper server").assertIsDisplayed()
        tab("Local")
        rule.onNodeWithText("Ollama Model Wizard").assertIsDisplayed()
    }

    @Test fun ollamaCheckUsesPrimaryThenFallback() {
        launch()
        tab("Local")
        click("Check Ollama connection")
        waitFor("Connected (3 models)")
        waitFor("via primary: ${server.url}")
        prefs.edit().putString("ollama_url", deadUrl).putString("ollama_url_fallback", server.url).commit()
        click("Check Ollama connection")
        waitFor("via fallback: ${server.url}")
    }

    @Test fun ollamaCheckFailsWhenServerIsDown() {
        prefs.edit().putString("ollama_url", deadUrl).commit()
        launch()
        tab("Local")
        click("Check Ollama connection")
        waitFor("Failed: $deadUrl:")
    }
}
