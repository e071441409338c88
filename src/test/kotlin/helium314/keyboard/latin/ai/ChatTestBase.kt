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
import androidx.compose.ui.test.printToString
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import helium314.keyboard.latin.utils.getSharedPreferences
import helium314.keyboard.stubs.AiStandInServer
import android.os.Handler
import android.os.Looper
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.android.asCoroutineDispatcher
import kotlinx.coroutines.test.resetMain
import kotlinx.coroutines.test.setMain
import org.junit.After
import org.junit.Before
import org.junit.Rule

/** Starts the stand-in server, points the URL prefs at it and launches ConversationActivity as the launcher does. */
@OptIn(kotlinx.coroutines.ExperimentalCoroutinesApi::class)
abstract class ChatTestBase {
    @get:Rule val compose = createEmptyComposeRule()
    lateinit var server: AiStandInServer
    val context: Context get() = ApplicationProvider.getApplicationContext()
    val prefs get() = context.getSharedPreferences()
    private var scenario: ActivityScenario<ConversationActivity>? = null

    @Before fun startServer() {
        // Robolectric gives each test a new main looper; Dispatchers.Main would keep posting to the first one
        Dispatchers.setMain(Handler(Looper.getMainLooper()).asCoroutineDispatcher())
        server = AiStandInServer.start()
        prefs.edit().putString("ollama_url", server.url).putString("openai_compat_url", server.url)
            .putString("ai_conversation_model", "ollama:llama3:8b").commit()
    }

    @After fun stopServer() {
        scenario?.close()
        server.stop()
        Dispatchers.resetMain()
    }

    fun launch(intent: Intent? = null): ActivityScenario<ConversationActivity> =
        (if (intent == null) ActivityScenario.launch(ConversationActivity::class.java) else ActivityScenario.launch<ConversationActivity>(intent))
            .also { scenario = it }

    fun relaunch() { scenario?.close(); launch() }

    fun waitFor(text: String, substring: Boolean = true, timeoutMs: Long = 10_000) = try { compose.waitUntil(timeoutMs) {
        compose.onAllNodes(hasText(text, substring = substring)).fetchSemanticsNodes().isNotEmpty()
    } } catch (e: Throwable) { System.err.println("DUMP " + compose.onAllNodes(androidx.compose.ui.test.isRoot()).printToString(99)); System.err.println("REQ " + server.requests.map { it.first }); throw e }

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
