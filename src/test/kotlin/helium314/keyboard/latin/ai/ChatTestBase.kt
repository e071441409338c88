package helium314.keyboard.latin.ai

import android.content.Context
import android.content.Intent
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import helium314.keyboard.latin.utils.prefs
import helium314.keyboard.stubs.AiStandInServer
import org.junit.After
import org.junit.Before
import org.junit.Rule

/** Starts the stand-in server, points the URL prefs at it and launches ConversationActivity as the launcher does. */
abstract class ChatTestBase {
    @get:Rule val compose = createEmptyComposeRule()
    lateinit var server: AiStandInServer
    val context: Context get() = ApplicationProvider.getApplicationContext()
    val prefs get() = context.prefs()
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

    /** Waits until the input bar shows its attach button (reply toggle, attach, send). */
    fun waitForAttach() = compose.waitUntil(10_000) { inputBarButtons().size == 3 }

    /**
     * The buttons that show an icon alone (no text, no description) level with the [index]th node that
     * [anchor] matches, left to right: the top bar's back, more and new chat beside "☰"; the input bar's
     * reply toggle, attach (when the model takes files) and send/stop beside the text field.
     */
    fun iconButtonsBeside(anchor: SemanticsMatcher, index: Int = 0): List<SemanticsNodeInteraction> {
        val row = compose.onAllNodes(anchor, useUnmergedTree = true)[index].fetchSemanticsNode().boundsInRoot
        val bare = hasClickAction() and hasSetTextAction().not() and SemanticsMatcher.keyNotDefined(SemanticsProperties.Text) and
            SemanticsMatcher.keyNotDefined(SemanticsProperties.ContentDescription)
        return compose.onAllNodes(bare).fetchSemanticsNodes().filter { it.boundsInRoot.center.y in row.top..row.bottom }
            .sortedBy { it.boundsInRoot.left }.map { node -> compose.onNode(SemanticsMatcher("node ${node.id}") { it.id == node.id }) }
    }

    val inputField = hasSetTextAction() and hasText("Search chats").not()
    fun topBarButton(index: Int) = iconButtonsBeside(hasText("☰"))[index]
    fun inputBarButtons() = iconButtonsBeside(inputField)
    fun sendButton() = inputBarButtons().last()

    /** Types [text] into the composer and taps send. */
    fun send(text: String) {
        compose.onNode(inputField).performTextInput(text)
        sendButton().performClick()
    }

    /** Sends [text] and waits for the streamed reply's end. */
    fun sendAndWait(text: String) {
        send(text)
        waitFor("You said:")
        waitForGone("…")
        compose.waitUntil(10_000) { compose.onAllNodes(hasText("tokens", substring = true)).fetchSemanticsNodes().isNotEmpty() }
    }
}
