package helium314.keyboard.settings

import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.test.espresso.Espresso
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ModelWizardTest : SettingsTestBase() {
    private fun openWizard() {
        launch()
        tab("Local")
        click("Ollama Model Wizard")
        waitFor("Model Wizard", substring = false)
        waitFor("Manage custom models (1)")
    }

    @Test fun listsModelsWithDetailsAndBackReturns() {
        openWizard()
        click("Download a model")
        click("Installed base models (2) ▼")
        waitFor("qwen2.5:0.5b")
        click("Manage custom models (1)")
        waitFor("Base model: llama3.2:1b · temperature 0.2 · context 4096")
        waitFor("System prompt: You are a helpful assistant.")
        Espresso.pressBack()
        waitFor("Model filter")
    }

    @Test fun pullShowsProgressAndAddsModel() {
        openWizard()
        click("Download a model")
        rule.onNode(hasSetTextAction() and hasText("Model name")).performTextInput("gemma3:1b")
        click("Download")
        waitFor("Model 'gemma3:1b' downloaded successfully")
        assertTrue("gemma3:1b" in server.models)
        waitFor("Installed base models (3)")
    }
}
