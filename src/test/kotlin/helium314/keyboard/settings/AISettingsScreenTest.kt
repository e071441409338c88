package helium314.keyboard.settings

import android.content.Intent
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.onNodeWithText
import androidx.test.core.app.ApplicationProvider
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import helium314.keyboard.latin.ai.McpRegistry
import helium314.keyboard.settings.screens.CloudPreset
import helium314.keyboard.settings.screens.loadPresets
import helium314.keyboard.latin.ai.SecureApiKeys
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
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
        // what UpdateProvider does at process start (Robolectric creates no providers)
        studio.beldavan.updater.Updater.init(context as android.app.Application)
        launch()
        // the updater's automatic check started for the launcher
        scenario!!.onActivity { assertTrue(studio.beldavan.updater.Updater.instance!!.foreground.get() === it) }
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
        click("(select a local model)")
        click("llama3.2:1b")
        assertEquals("ollama:llama3.2:1b", prefs.getString("ai_model", null))
        waitFor("llama3.2:1b", substring = false)
    }

    @Test fun ollamaCheckFailsWhenServerIsDown() {
        prefs.edit().putString("ollama_url", deadUrl).commit()
        launch()
        tab("Local")
        click("Check Ollama connection")
        waitFor("Failed: $deadUrl:")
    }

    @Test fun apiKeyIsSavedWhereSecureApiKeysReadsIt() {
        launch()
        tab("Cloud")
        click("API keys and presets")
        rule.onAllNodesWithText("Set up")[0].performClick()
        rule.onNode(hasSetTextAction()).performTextInput("sk-or-123")
        click("Save")
        assertEquals("sk-or-123", SecureApiKeys.getKey("openrouter_api_key"))
        waitFor("Set (…-123)")
    }

    @Test fun openAiCompatTestSendsKeyAndUsesFallback() {
        server.apiKey = "secret"
        SecureApiKeys.setKey("openai_compat_api_key", "secret")
        prefs.edit().putString("openai_compat_url", deadUrl).putString("openai_compat_url_fallback", server.url).commit()
        launch()
        tab("Local")
        click("Use a different local server")
        click("Test connection")
        waitFor("Connected (3 models)")
        waitFor("via fallback: ${server.url}")
        SecureApiKeys.setKey("openai_compat_api_key", "wrong")
        click("Test connection")
        waitFor("Failed: $deadUrl:")
        waitFor("${server.url}: HTTP 401")
    }

    @Test fun defaultModelPickerStoresChoice() {
        launch()
        click("Local and cloud models")
        click("Cloud models only")
        assertEquals("cloud", prefs.getString("ai_model_filter", null))
        rule.onAllNodesWithText("(not set)")[0].performClick()
        click("GPT-4o (OpenAI)")
        assertEquals("openai-cloud:gpt-4o", prefs.getString("ai_conversation_model", null))
    }

    @Test fun instructionToolsAndMcpServersAreStored() {
        launch()
        click("Instruction and tools")
        click("Tap to set the AI instruction…")
        rule.onNode(hasSetTextAction() and hasText("AI instruction")).performTextInput("Be brief")
        click("Save")
        assertEquals("Be brief", prefs.getString("ai_instruction", null))
        click("Internet tools")
        assertEquals(true, prefs.getBoolean("ai_allow_network_tools", false))
        rule.onNode(hasSetTextAction() and hasText("Server name")).performTextInput("files")
        rule.onNode(hasSetTextAction() and hasText("Server URL")).performTextInput("http://127.0.0.1:9/mcp")
        click("Add server")
        assertEquals(listOf("files"), McpRegistry.listAllServers(prefs).map { it.name })
        click("MCP Model")
        click("Default (use main model)")
        assertEquals("", prefs.getString("ai_mcp_model", null))
    }

    @Test fun cloudPresetsAreAddedEditedAndDeleted() {
        launch()
        tab("Cloud")
        click("API keys and presets")
        click("Add preset")
        rule.onNode(hasSetTextAction() and hasText("Preset name")).performTextInput("Translator")
        rule.onAllNodesWithText("Claude Sonnet 4 (Anthropic)").onLast().performScrollTo().performClick() // the editor's model button, below the header
        click("GPT-4o mini (OpenAI)")
        rule.onNode(hasSetTextAction() and hasText("Preset prompt")).performTextInput("Translate to French")
        click("Save preset")
        assertEquals(listOf(CloudPreset("Translator", "openai-cloud:gpt-4o-mini", "Translate to French")), loadPresets(prefs))
        click("Translator")
        click("Delete")
        assertEquals(emptyList<CloudPreset>(), loadPresets(prefs))
    }
}
