/*
 * Sends messages on the conversation screen and checks the streamed replies and the actions on
 * individual messages, against a test server. That server echoes each user message as "You said:
 * …" and adds tags such as the turn count, system prompt and temperature. These tags let the tests
 * read both what was sent and what was shown. Request bodies are read from the server's log
 * through chatRequests. The message menus are reached by position through openSheet.
 */
package helium314.keyboard.latin.ai

import android.content.ClipboardManager
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextReplacement
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Sending, streaming and the actions on the messages of the open chat. */
@RunWith(RobolectricTestRunner::class)
class ConversationSendTest : ChatTestBase() {
    /**
     * The server logs pairs of request line and JSON body; only the bodies of Ollama chat calls
     * are kept, in the order they arrived.
     */
    private fun chatRequests() = server.requests.filter { it.first == "POST /api/chat" }.map { it.second }

    /** Opens the message sheet of the [index]th message. */
    private fun openSheet(index: Int) = compose.onAllNodes(hasText("⋯", substring = false))[index].performClick()

    @Test fun sendStreamsOllamaReply() {
        launch()
        // With the input still empty, send is disabled.
        sendButton().assertIsNotEnabled()
        sendAndWait("hello there")
        compose.onNodeWithText("You said: hello there [turns: 1]").assertExists()
        val chat = chatRequests().single()
        assertEquals("llama3.2:1b", chat.getString("model"))
        assertTrue(chat.getBoolean("stream"))
    }

    @Test fun sendStreamsOpenAiCompatibleReply() {
        // The "openai:" prefix sends the same model to the OpenAI-compatible endpoint instead of
        // Ollama's chat endpoint.
        prefs.edit().putString("ai_conversation_model", "openai:llama3.2:1b").commit()
        launch()
        sendAndWait("hi")
        compose.onNodeWithText("You said: hi [turns: 1]").assertExists()
        assertEquals("llama3.2:1b", server.requests.single { it.first == "POST /v1/chat/completions" }.second.getString("model"))
    }

    @Test fun stopKeepsPartialReplyWithoutError() {
        // Spacing the streamed chunks 300 ms apart leaves time to press stop halfway through the
        // reply.
        server.chunkDelayMs = 300
        launch()
        send("a long question")
        waitFor("You said:")
        sendButton().performClick() // stop
        // The wait ends when no progress indicator is left, which means streaming has ended.
        compose.waitUntil(10_000) { compose.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.ProgressBarRangeInfo)).fetchSemanticsNodes().isEmpty() }
        val shown = compose.onAllNodes(hasText("You said:", substring = true)).fetchSemanticsNodes()
        assertEquals(1, shown.size)
        // The "[turns" tag comes at the very end of the echo, so its absence shows the reply was
        // cut off; the check after this shows that no error text was added either.
        assertFalse(compose.onAllNodes(hasText("[turns", substring = true)).fetchSemanticsNodes().isNotEmpty())
        assertFalse(compose.onAllNodes(hasText("[Ollama", substring = true)).fetchSemanticsNodes().isNotEmpty())
    }

    @Test fun retryAsksAgainForTheLastAnswer() {
        launch()
        sendAndWait("once")
        compose.onNodeWithContentDescription("Retry").performClick()
        // Retry sends the question a second time, but the new answer replaces the old one, so only
        // one reply is left.
        compose.waitUntil(10_000) { chatRequests().size == 2 }
        waitFor("You said: once [turns: 1]")
        assertEquals(1, compose.onAllNodes(hasText("You said: once", substring = true)).fetchSemanticsNodes().size)
    }

    @Test fun editAndResendReplacesTheRest() {
        launch()
        sendAndWait("first try")
        openSheet(0)
        compose.onNodeWithText("Edit & resend").performClick()
        // The edit field is found as the node that holds the old text and accepts set-text, which
        // tells it apart from the message bubble.
        compose.onNode(hasText("first try", substring = false) and SemanticsMatcher.keyIsDefined(SemanticsActions.SetText)).performTextReplacement("second try")
        compose.onNodeWithText("Resend").performClick()
        waitFor("You said: second try [turns: 1]")
        // Resending drops both the old message and its reply.
        waitForGone("first try")
    }

    @Test fun copyAndDeleteFromTheMessageSheet() {
        launch()
        sendAndWait("copy me")
        openSheet(0)
        compose.onNodeWithText("Copy").performClick()
        assertEquals("copy me", context.getSystemService(ClipboardManager::class.java)!!.primaryClip!!.getItemAt(0).text)
        openSheet(0)
        // Delete removes only that message; the reply stays.
        compose.onNodeWithText("Delete").performClick()
        compose.waitUntil(5_000) { compose.onAllNodes(hasText("copy me", substring = false)).fetchSemanticsNodes().isEmpty() }
        compose.onNodeWithText("You said: copy me [turns: 1]").assertExists()
    }

    @Test fun codeBlockShowsItsLanguageAndCopiesTheRawCode() {
        launch()
        // A fenced block tagged "kotlin" is shown with its language as a label, and copy puts only
        // the code inside the fences on the clipboard.
        sendAndWait("```kotlin\nval x = 1\n```")
        compose.onAllNodes(hasText("kotlin", substring = false))[0].assertExists()
        iconButtonsBeside(hasText("kotlin", substring = false), 1).single().performClick() // copy
        assertEquals("val x = 1", context.getSystemService(ClipboardManager::class.java)!!.primaryClip!!.getItemAt(0).text)
    }

    @Test fun replyQuotesTheMessage() {
        launch()
        sendAndWait("hi")
        // Index 1 is the reply's Reply button, as the quoted "You said: hi" shows.
        compose.onAllNodes(hasContentDescription("Reply"))[1].performClick()
        waitFor("Replying to: You said: hi")
        send("and more")
        waitFor("and more [turns: 2]")
        // The quote goes into the content of the last message sent, as a line starting with "> "
        // followed by the quoted text.
        assertTrue(chatRequests().last().getJSONArray("messages").let { it.getJSONObject(it.length() - 1) }.getString("content").startsWith("> You said: hi"))
        waitForGone("Replying to:")
    }

    @Test fun examplePromptIsSent() {
        launch()
        waitFor("Try one of these:")
        // The screen shows some of EXAMPLE_PROMPT_POOL, so the test sends the first pool entry it
        // finds on screen rather than a fixed text.
        val prompt = EXAMPLE_PROMPT_POOL.first { compose.onAllNodes(hasText(it, substring = false)).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText(prompt).performClick()
        waitFor("You said: $prompt")
    }

    @Test fun temperatureAndSystemPromptGoWithTheChat() {
        launch()
        topBarButton(1).performClick()
        waitFor("Default")
        // The slider is driven through its set-progress action; 0.3 is then shown as its value.
        compose.onNode(SemanticsMatcher.keyIsDefined(SemanticsActions.SetProgress)).performSemanticsAction(SemanticsActions.SetProgress) { it(0.3f) }
        waitFor("0.3")
        compose.onNodeWithText("☆").assertExists()
        compose.onNodeWithText("System prompt").performClick()
        compose.onNode(SemanticsMatcher.keyIsDefined(SemanticsActions.SetText) and hasText("How should", substring = true)).performTextReplacement("be brief")
        compose.onNodeWithText("Save").performClick()
        sendAndWait("hi")
        // The server echoes the system prompt and the temperature it received, so this line checks
        // what the request carried.
        waitFor("You said: hi [system: be brief] [temperature: 0.3")
        topBarButton(1).performClick()
        waitFor("★")
        // The slider's 0.3f becomes 0.30000001192… as a double, hence the tolerance of 1e-6.
        assertEquals(0.3, chatRequests().single().getJSONObject("options").getDouble("temperature"), 1e-6)
    }
}
