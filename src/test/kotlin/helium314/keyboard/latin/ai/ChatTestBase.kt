package helium314.keyboard.latin.ai

import android.content.Context
import android.content.Intent
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import helium314.keyboard.latin.utils.getSharedPreferences
import helium314.keyboard.stubs.AiStandInServer
import org.junit.After
import org.junit.Before
import org.junit.Rule

/** Starts the stand-in server, points the URL prefs at it and launches ConversationActivity as the launcher does. */
abstract class ChatTestBase {
    @get:Rule val compose = createEmptyComposeRule()
    lateinit var server: AiStandInServer
    val context: Context get() = ApplicationProvider.getApplicationContext()
    val prefs get() = context.getSharedPreferences()
    private var scenario: ActivityScenario<ConversationActivity>? = null

    @Before fun startServer() {
        server = AiStandInServer()
        server.models["llava:7b"] = AiStandInServer.Model("llava:7b", vision = true)
        prefs.edit().putString("ollama_url", server.url).putString("openai_compat_url", server.url)
            .putString("ai_conversation_model", "ollama:llama3.2:1b").commit()
    }

    @After fun stopServer() {
        scenario?.close()
        server.close()
    }

    fun launch(intent: Intent? = null): ActivityScenario<ConversationActivity> =
        (if (intent == null) ActivityScenario.launch(ConversationActivity::class.java) else ActivityScenario.launch<ConversationActivity>(intent))
            .also { scenario = it }

    fun relaunch() { scenario?.close(); launch() }

    fun waitFor(text: String, substring: Boolean = true, timeoutMs: Long = 10_000) = compose.waitUntil(timeoutMs) {
        compose.onAllNodes(hasText(text, substring = substring)).fetchSemanticsNodes().isNotEmpty()
    }

    fun waitForGone(text: String, timeoutMs: Long = 10_000) = compose.waitUntil(timeoutMs) {
        compose.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isEmpty()
    }

    fun waitForDescription(desc: String) = compose.waitUntil(10_000) {
        compose.onAllNodes(hasContentDescription(desc)).fetchSemanticsNodes().isNotEmpty()
    }

    /** Types [text] into the composer and taps send. */
    fun send(text: String) {
        compose.onNode(hasSetTextAction() and hasText("Search chats").not()).performTextInput(text)
        waitForDescription("Send")
        compose.onNodeWithContentDescription("Send").performClick()
    }

    /** Sends [text] and waits for the streamed reply's end. */
    fun sendAndWait(text: String) {
        send(text)
        waitFor("You said:")
        waitForGone("…")
        compose.waitUntil(10_000) { compose.onAllNodes(hasText("tokens", substring = true)).fetchSemanticsNodes().isNotEmpty() }
    }
}
