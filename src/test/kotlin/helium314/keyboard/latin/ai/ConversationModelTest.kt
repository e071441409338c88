/*
 * Checks the model menu of the conversation screen against a local test server, and one cloud
 * provider, using the helpers of ChatTestBase. The tests change the server's model list, the
 * stored model preference or the server's availability before or during launch. They then read the
 * result in three places: the menu's labels, the saved preference and the requests the server
 * logged. Error tests compare the exact bracketed error text that the chat shows in place of a
 * reply.
 */
package helium314.keyboard.latin.ai

import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Choosing and refreshing models, and the errors a server gives. */
@RunWith(RobolectricTestRunner::class)
class ConversationModelTest : ChatTestBase() {
    @Test fun modelMenuListsServerModelsAndLoadsCapabilities() {
        launch()
        waitFor("llama3.2:1b (Ollama)  ▾")
        assertEquals(2, inputBarButtons().size) // reply toggle and send: no attach
        // The model is added after launch, so finding it in the menu shows that the menu reads the
        // server's list when it is opened.
        server.models["mistral:7b"] = helium314.keyboard.stubs.AiStandInServer.Model("mistral:7b")
        compose.onNodeWithText("llama3.2:1b (Ollama)  ▾").performClick()
        waitFor("mistral:7b (Ollama)")
        compose.onNodeWithText("llava:7b (Ollama)").performClick()
        waitFor("llava:7b (Ollama)  ▾")
        // Choosing llava brings up the attach button, which the default model lacked, so the
        // capabilities of the new model were loaded.
        waitForAttach()
        assertEquals("ollama:llava:7b", prefs.getString("ai_conversation_model", null))
        sendAndWait("hi")
        // The preference keeps the provider prefix ("ollama:llava:7b"), while the chat request
        // names only "llava:7b".
        assertEquals("llava:7b", server.requests.last { it.first == "POST /api/chat" }.second.getString("model"))
    }

    @Test fun cloudModelIsListedWithItsKeyAndReachesItsProvider() {
        AiServiceSync.appContext = context
        SecureApiKeys.setKey("openai_api_key", "sk-test")
        launch()
        compose.onNodeWithText("llama3.2:1b (Ollama)  ▾").performClick()
        waitFor("GPT-4o mini (OpenAI)")
        // Only providers with a stored key are listed: OpenAI has one, and nothing was set for
        // Claude.
        compose.onNode(hasText("Claude", substring = true)).assertDoesNotExist()
        compose.onNode(hasText("GPT-4o mini (OpenAI)", substring = true)).performClick()
        send("hi")
        // this machine has no internet: the request ends at the provider's host
        waitFor("[OpenAI: unknown host api.openai.com")
    }

    @Test fun unreachableOllamaIsMarkedAndTheErrorShown() {
        // Closing the server before launch leaves the Ollama URL with nothing listening, so both
        // the send and the model status fail.
        server.close()
        launch()
        send("anyone there?")
        waitFor("[Ollama: can't connect, is the server running and the URL right?]")
        compose.onNodeWithContentDescription("Retry").assertExists()
        compose.onNodeWithText("llama3.2:1b (Ollama)  ▾").performClick()
        waitFor("llama3.2:1b (Ollama) · offline")
    }

    @Test fun httpErrorTextIsShown() {
        prefs.edit().putString("ai_conversation_model", "ollama:gone:1b").commit()
        launch()
        send("hello")
        waitFor("[Ollama: HTTP 404, model or endpoint not found (model 'gone:1b' not found)]")
        // The failed send still emptied the input, so the send button is disabled again.
        sendButton().assertIsNotEnabled()
    }
}
