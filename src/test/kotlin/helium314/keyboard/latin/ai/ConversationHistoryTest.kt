/*
 * Drives the conversation screen's history drawer with Compose test actions, using helpers from
 * ChatTestBase to launch the screen, send messages and wait for text. Each test checks both the UI
 * and the records in ConversationStore, so a step that changes the drawer is confirmed in the
 * saved data as well. The drawer always opens through openDrawer, and each per-chat action goes
 * through chatAction, which taps a row and then a named entry of its sheet. The reminder tests
 * start the activity with intent extras from SecureApiKeys and check that ReminderStore marks or
 * removes the reminder once it is shown.
 */
package helium314.keyboard.latin.ai

import android.content.Intent
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** The history drawer: saved chats, search, find in chat, rename, pin, delete, reminders. */
@RunWith(RobolectricTestRunner::class)
class ConversationHistoryTest : ChatTestBase() {
    /**
     * Opens the drawer with its menu glyph and waits for the search field's label, so every later
     * lookup runs against a drawer that is on screen.
     */
    private fun openDrawer() {
        compose.onNodeWithText("☰").performClick()
        waitFor("Search chats")
    }

    /** Opens the sheet of the drawer row titled [title] and taps [action]. */
    private fun chatAction(title: String, action: String) {
        compose.onAllNodes(hasText(title, substring = false)).onLast().performClick()
        waitFor(action, substring = false)
        compose.onNode(hasText(action, substring = false)).performClick()
    }

    /**
     * topBarButton(2) is expected to start an empty chat, which the example prompts confirm before
     * the first message is sent into it.
     */
    private fun newChatWith(text: String) {
        topBarButton(2).performClick()
        waitFor("Try one of these:")
        sendAndWait(text)
    }

    /**
     * The test server's reply counts the turns it received, so "[turns: 2]" after reopening shows
     * that the restored history was sent along with the new message.
     */
    @Test fun chatIsSavedAndOpensAfterRestart() {
        launch()
        sendAndWait("remember me")
        relaunch()
        waitFor("Try one of these:")
        openDrawer()
        waitFor("remember me", substring = false)
        chatAction("remember me", "Open")
        waitFor("You said: remember me [turns: 1]")
        sendAndWait("and then")
        compose.onNodeWithText("You said: and then [turns: 2]").assertExists()
    }

    /**
     * Clearing empties the second chat without deleting it: after a restart the store holds two
     * chats, sorted by size as 0 (the cleared one) and 2 (the first chat's message and reply).
     */
    @Test fun newChatAndClearChat() {
        launch()
        sendAndWait("first chat")
        newChatWith("second chat")
        topBarButton(1).performClick()
        compose.onNodeWithText("Clear chat").performClick()
        waitFor("Try one of these:")
        relaunch()
        openDrawer()
        chatAction("first chat", "Open")
        waitFor("You said: first chat")
        assertEquals(listOf(0, 2), ConversationStore.listAll(context).map { it.messages.size }.sorted())
    }

    /**
     * Drawer search is case-insensitive: "BANANA" keeps the chat that said "bananas" and hides the
     * one about apples.
     */
    @Test fun searchChatsThenFindInChat() {
        launch()
        sendAndWait("apples are red")
        newChatWith("bananas are yellow")
        newChatWith("cherries")
        openDrawer()
        compose.onNode(hasSetTextAction() and hasText("Search chats")).performTextInput("BANANA")
        compose.waitUntil(5_000) { compose.onAllNodes(hasText("apples are red", substring = false)).fetchSemanticsNodes().isEmpty() }
        assertEquals(1, compose.onAllNodes(hasText("cherries", substring = false)).fetchSemanticsNodes().size) // the open chat's message only
        compose.onNodeWithContentDescription("Clear search").performClick()
        waitFor("apples are red", substring = false)
        compose.onNode(hasSetTextAction() and hasText("Search chats")).performTextInput("BANANA")
        // Opening a chat from a search result carries the query into find-in-chat. It matches
        // twice, once in the user's message and once in the reply that echoes it, hence "1/2".
        chatAction("bananas are yellow", "Open")
        waitFor("\"BANANA\"  1/2")
        iconButtonsBeside(hasText("\"BANANA\"", substring = true))[1].performClick() // next
        waitFor("\"BANANA\"  2/2")
        // Next wraps around from the last match (2/2) to the first (1/2), and previous on the
        // following line wraps the other way.
        iconButtonsBeside(hasText("\"BANANA\"", substring = true))[1].performClick()
        waitFor("\"BANANA\"  1/2")
        iconButtonsBeside(hasText("\"BANANA\"", substring = true))[0].performClick() // previous
        waitFor("\"BANANA\"  2/2")
    }

    @Test fun renamePinAndDeleteAChat() {
        launch()
        sendAndWait("old name")
        openDrawer()
        chatAction("old name", "Rename")
        // The rename field starts out holding the current title, so it is matched by that exact
        // text together with its set-text action.
        compose.onNode(hasSetTextAction() and hasText("old name", substring = false)).performTextReplacement("New name")
        compose.onNodeWithText("Save").performClick()
        waitFor("New name", substring = false)
        chatAction("New name", "Pin")
        // Pin state is awaited in the stored record rather than on screen; the single() calls also
        // check that renaming did not create a second chat.
        compose.waitUntil(5_000) { ConversationStore.listAll(context).single().isPinned }
        chatAction("New name", "Unpin")
        compose.waitUntil(5_000) { !ConversationStore.listAll(context).single().isPinned }
        assertEquals("New name", ConversationStore.listAll(context).single().title)
        // Deleting the only chat, which is also the open one, leaves the store empty and the
        // screen back on the example prompts.
        chatAction("New name", "Delete")
        waitForGone("New name")
        assertTrue(ConversationStore.listAll(context).isEmpty())
        waitFor("Try one of these:")
    }

    @Test fun bulkDeleteRemovesTheSelectedChats() {
        launch()
        sendAndWait("one")
        newChatWith("two")
        newChatWith("three")
        openDrawer()
        // "Select" puts the drawer into selection mode with "one" already chosen; from then on a
        // plain tap on "two" adds it, giving "2 selected".
        chatAction("one", "Select")
        compose.onNode(hasText("two", substring = false)).performClick()
        waitFor("2 selected")
        compose.onNodeWithText("Delete").performClick()
        waitFor("Delete 2 selected chats? This cannot be undone.")
        compose.onAllNodes(hasText("Cancel")).onLast().performClick() // the dialog's buttons come last
        waitForGone("This cannot be undone.")
        // Cancelling the confirmation must leave all three chats stored.
        assertEquals(3, ConversationStore.listAll(context).size)
        compose.onNodeWithText("Delete").performClick()
        compose.onNodeWithText("Delete 2 chats").assertExists()
        // The confirmation's own button is the last node whose whole text is "Delete", after the
        // toolbar's "Delete".
        compose.onAllNodes(hasText("Delete", substring = false)).onLast().performClick()
        compose.waitUntil(5_000) { ConversationStore.listAll(context).size == 1 }
        assertEquals("three", ConversationStore.listAll(context).single().title)
        compose.onNode(hasText("one", substring = false)).assertDoesNotExist()
    }

    /**
     * Saves chat "c1" with one user message and a repeating reminder "r1" for it before launching,
     * so the screen must load both from storage.
     */
    @Test fun reminderIntentOpensItsChatAndMarksItRead() {
        val msg = ConversationStore.StoredMessage("user", "plant question", "", false, emptyList(), null)
        ConversationStore.save(context, ConversationStore.StoredChat("c1", "Plants", "ollama:llama3.2:1b", 1L, 1L, listOf(msg), false, "", null))
        ReminderStore.save(context, Reminder("r1", "c1", "Water the plants", repeat = true))
        launch(Intent(context, ConversationActivity::class.java).putExtra(SecureApiKeys.EXTRA_CHAT_ID, "c1")
            .putExtra(SecureApiKeys.EXTRA_REMINDER_ID, "r1").putExtra(SecureApiKeys.EXTRA_REMINDER_DETAIL, "every Monday"))
        // The shown reminder joins its text with the intent's detail extra, put in parentheses on
        // a line of its own.
        waitFor("⏰ Reminder: Water the plants\n\n(every Monday)")
        compose.onNodeWithText("plant question").assertExists()
        // A repeating reminder is kept after it is shown and only marked read, unlike the one-off
        // reminder in the next test.
        assertTrue(ReminderStore.get(context, "r1")!!.read)
    }

    @Test fun reminderArrivingWhileOpenSwitchesToItsChat() {
        ConversationStore.save(context, ConversationStore.StoredChat("c2", "Bills", "ollama:llama3.2:1b", 1L, 1L, emptyList(), false, "", null))
        ReminderStore.save(context, Reminder("r2", "c2", "Pay the rent"))
        // The activity is built directly so the test holds its controller and can hand it a new
        // intent while it runs; the test also tears it down itself at the end.
        val controller = Robolectric.buildActivity(ConversationActivity::class.java).setup()
        waitFor("Try one of these:")
        controller.newIntent(Intent(context, ConversationActivity::class.java).putExtra(SecureApiKeys.EXTRA_CHAT_ID, "c2").putExtra(SecureApiKeys.EXTRA_REMINDER_ID, "r2"))
        waitFor("⏰ Reminder: Pay the rent", substring = false)
        assertEquals(null, ReminderStore.get(context, "r2")) // a one-off reminder is done once shown
        controller.pause().stop().destroy()
    }
}
