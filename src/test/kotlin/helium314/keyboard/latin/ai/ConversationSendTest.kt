package helium314.keyboard.latin.ai

import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ConversationSendTest : ChatTestBase() {
    @Test fun sendStreamsOllamaReply() {
        launch()
        compose.onNodeWithContentDescription("Send").assertIsNotEnabled()
        sendAndWait("hello there")
        compose.onNodeWithText("You said: hello there [turns: 1]").assertExists()
        val chat = server.requests.last { it.first == "/api/chat" }.second!!
        assertEquals("llama3:8b", chat.getString("model"))
        assertTrue(chat.getBoolean("stream"))
    }
}
