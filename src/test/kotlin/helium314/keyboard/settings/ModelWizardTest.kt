package helium314.keyboard.settings

import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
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

    @Test fun pullErrorLineIsShown() {
        openWizard()
        click("Download a model")
        rule.onNode(hasSetTextAction() and hasText("Model name")).performTextInput("No Such Model")
        click("Download")
        waitFor("Error downloading model: pull model manifest: file does not exist")
    }

    private fun fillForm(name: String, base: String, prompt: String) {
        rule.onNode(hasSetTextAction() and hasText("Name")).performTextInput(name)
        click("Base model: ")
        click(base)
        rule.onNode(hasSetTextAction() and hasText("Describe what the model should do")).performTextInput(prompt)
    }

    @Test fun createsCustomModelWithItsParameters() {
        openWizard()
        fillForm("poet", "qwen2.5:0.5b", "Write short poems")
        click("Save")
        waitFor("Model 'poet' created")
        val model = server.models.getValue("poet:latest")
        assertEquals("qwen2.5:0.5b", model.parent)
        assertEquals("Write short poems", model.system)
        assertEquals(4096, model.parameters["num_ctx"])
        waitFor("Manage custom models (2)")
    }

    @Test fun createFailureIsReported() {
        openWizard()
        fillForm("poet", "qwen2.5:0.5b", "Write short poems")
        server.models.remove("qwen2.5:0.5b")
        click("Save")
        waitFor("Error: {\"error\":\"model 'qwen2.5:0.5b' not found\"}")
    }

    @Test fun generatesSystemPromptWithChosenModel() {
        openWizard()
        fillForm("poet", "qwen2.5:0.5b", "Write short poems")
        click("AI Prompt")
        click("llama3.2:1b")
        waitFor("You said: Write short poems [system: Write a concise system prompt")
        assertEquals("llama3.2:1b", server.requests.last { it.first == "POST /api/chat" }.second.getString("model"))
    }

    @Test fun editsAndDeletesCustomModel() {
        openWizard()
        click("Manage custom models (1)")
        waitFor("System prompt: You are a helpful assistant.") // Edit fills the form from these details once they are in
        click("Edit")
        waitFor("Update model")
        click("Cancel") // the form is cleared and creates a new model again
        waitFor("New model")
        rule.onNode(hasSetTextAction() and hasText("Describe what the model should do")).assertExists()
        click("Edit")
        waitFor("Update model")
        click("Update")
        waitFor("Model 'helper:latest' updated")
        // the lists reload after the update (the cards leave while loading): tap until the confirmation shows
        rule.waitUntil(10_000) { runCatching { click("Delete") }; rule.onAllNodes(androidx.compose.ui.test.isDialog()).fetchSemanticsNodes().isNotEmpty() }
        rule.onAllNodesWithText("Delete").onLast().performClick()
        waitFor("Model 'helper:latest' deleted")
        assertTrue("helper:latest" !in server.models)
    }

    @Test fun lorebookIsSaved() {
        openWizard()
        rule.onNode(androidx.compose.ui.test.isToggleable()).performClick()
        rule.onNode(hasSetTextAction() and hasText("Facts the AI", substring = true)).performTextInput("Ana is my sister")
        click("Save lorebook")
        assertEquals("Ana is my sister", prefs.getString("ai_lorebook", null))
    }
}
