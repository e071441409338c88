/*
 * Drives the keyboard's AI toolbar features end to end under Robolectric, as a user would reach
 * them. Each test starts LatinIME with a live input view bound to an in-memory editor, whose text
 * the assertions read, and points the Ollama URL pref at a local server whose replies, as the
 * expected strings show, begin with "You said:". Toolbar keys and letters are clicked as Buttons
 * found by label in the key view tree, while dialog controls are Compose nodes found through the
 * semantics trees of shown dialogs. Replies come back off the main thread, so waitFor polls a
 * condition and settle flushes Compose snapshots and advances the main looper; every UI step ends
 * with settle so the next lookup sees the new state.
 */
package helium314.keyboard.latin

import android.app.Application
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.os.Bundle
import android.os.Looper
import android.speech.SpeechRecognizer
import android.text.Selection
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.BaseInputConnection
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethod
import android.widget.Button
import android.widget.EditText
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import androidx.test.core.app.ApplicationProvider
import helium314.keyboard.latin.ai.AiStreamBridge
import helium314.keyboard.latin.ai.ProcessTextActivity
import helium314.keyboard.latin.ai.SecureApiKeys
import helium314.keyboard.latin.ai.VoiceRecordingService
import helium314.keyboard.latin.utils.ToolbarKey
import helium314.keyboard.latin.utils.prefs
import helium314.keyboard.stubs.AiStandInServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowSpeechRecognizer
import org.robolectric.shadows.ShadowToast
import java.net.ServerSocket
import java.time.Duration

/** The keyboard's AI jobs as a user reaches them: LatinIME started by the host, an editor, the stand-in server. */
@RunWith(RobolectricTestRunner::class)
class KeyboardAiTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private lateinit var server: AiStandInServer
    private lateinit var ime: LatinIME
    private lateinit var keys: View
    /**
     * Passing true makes the connection keep its own Editable, which text reads back; the
     * keyboard's commits land there, so the assertions check this buffer and not a real field.
     */
    private val editor = BaseInputConnection(View(app), true)
    private val text get() = editor.editable!!

    @Before
    fun start() {
        server = AiStandInServer()
        // The tests below use slowmodel for a reply held until server.gate is counted down, and
        // failmodel for an HTTP 500 reply.
        listOf("slowmodel", "failmodel").forEach { server.models[it] = AiStandInServer.Model(it) }
        // AiStreamBridge's state lives outside the test instance and is read in
        // streamsAiOnClipboardTextIntoPanel, so it is reset before each test so one test's stream
        // state does not carry into the next.
        AiStreamBridge.reset()
        // commit() writes synchronously, so the IME built on the next line already sees the server
        // URL and the model, stored as "provider:model".
        app.prefs().edit().putString("ollama_url", server.url).putString("ai_model", "ollama:llama3.2:1b").commit()
        ime = Robolectric.buildService(LatinIME::class.java).create().get()
        // The input view is built before startInput binds the editor, and keys is the tree that
        // toolbarKey and type search.
        keys = ime.onCreateInputView()
        (ime.onCreateInputMethodInterface() as InputMethod).startInput(editor, EditorInfo())
    }

    @After
    fun stop() = server.close()

    @Test
    fun aiActionsRunsInstructionWithToolsThenFollowUpAndClose() {
        press(ToolbarKey.AI_ASSIST)
        type("what date is it")
        assertEquals("typed text goes to the dialog field", "", text.toString())
        click("Send")
        // The reply must carry both the system-prompt and tool markers, which shows the
        // instruction and the tool round trip reached the server, and the next check shows no raw
        // tool tokens are displayed.
        waitFor("reply") { texts().any { it.startsWith("\u2713 You said: what date is it [system: ") && "[tool: " in it } }
        assertFalse(texts().any { "TOOL_" in it })
        type("thanks")
        click("Send")
        waitFor("follow-up") { texts().any { it.startsWith("\u2713 You said: thanks") } }
        click("\u2715")
        // Once the dialog is closed, typing must reach the editor again, as the next two lines
        // check.
        assertTrue(ShadowDialog.getShownDialogs().none { it.isShowing })
        type("ok")
        assertEquals("ok", text.toString())
    }

    @Test
    fun rewritesSelectionWithInstructionAndInserts() {
        text.append("keep hello world")
        // In "keep hello world", "keep " fills offsets 0 to 4, so the range 5 to 16 selects
        // exactly "hello world". The reply then replaces only that part and leaves "keep " in
        // front.
        Selection.setSelection(text, 5, 16)
        press(ToolbarKey.AI_CLIPBOARD)
        assertTrue("hello world" in texts())
        type("shout")
        click("Replace selection")
        waitFor("insert") { text.toString() == "keep You said: hello world [system: shout] [turns: 1]" }
        assertTrue(ShadowDialog.getShownDialogs().none { it.isShowing })
    }

    @Test
    fun streamsAiOnClipboardTextIntoPanel() {
        app.getSystemService(ClipboardManager::class.java)!!.setPrimaryClip(ClipData.newPlainText("", "copy me please"))
        press(ToolbarKey.AI_CLIPBOARD)
        click("Run")
        waitFor("streamed") { "You said: copy me please [turns: 1]" in texts() }
        assertEquals(AiStreamBridge.State.DONE, AiStreamBridge.state.value)
        // After the stream reaches DONE, the clipboard key must no longer show as active.
        assertFalse(toolbarKey(ToolbarKey.AI_CLIPBOARD).isActivated)
        click("Close")
        assertTrue(ShadowDialog.getShownDialogs().none { it.isShowing })
    }

    @Test
    fun cancelledRequestDropsResultAndToast() {
        app.prefs().edit().putString("ai_model", "ollama:slowmodel").commit()
        app.getSystemService(ClipboardManager::class.java)!!.setPrimaryClip(ClipData.newPlainText("", "some words"))
        text.append("text")
        press(ToolbarKey.AI_CLIPBOARD)
        click("Insert")
        click("Cancel")
        // The gate is released only after Cancel, so the reply arrives after the request was
        // cancelled, which is the case under test.
        server.gate.countDown()
        waitFor("the reply") { server.answered.get() == 1 }
        // The wait above only proves that the server answered. The pause gives the keyboard side
        // time to receive the late reply, so the checks below show it was dropped rather than not
        // yet delivered.
        Thread.sleep(100)
        settle()
        assertEquals("text", text.toString())
        assertNull(ShadowToast.getTextOfLatestToast())
        // The dialog is still open after Cancel, since its Close button is still shown.
        assertTrue("Close" in texts())
    }

    @Test
    fun serverErrorShowsToast() {
        app.prefs().edit().putString("ai_model", "ollama:failmodel").commit()
        press(ToolbarKey.AI_CLIPBOARD)
        click("Insert")
        waitFor("toast") { ShadowToast.getTextOfLatestToast() != null }
        // Insert failures surface only as a toast and leave the editor empty, while Run shows the
        // same error inside the dialog.
        assertEquals("AI error: [Ollama: HTTP 500, server error (model 'failmodel' failed)]", ShadowToast.getTextOfLatestToast())
        assertEquals("", text.toString())
        press(ToolbarKey.AI_CLIPBOARD)
        click("Run")
        waitFor("error in the dialog") { texts().any { "HTTP 500" in it } }
        click("Close")
        press(ToolbarKey.AI_CLIPBOARD)
        // Reopening after Close must show no trace of the previous error.
        assertFalse("reopened clean", texts().any { "HTTP 500" in it })
    }

    @Test
    fun cloudModelReachesItsProviderInAiActionsAndRewrite() {
        SecureApiKeys.setKey("anthropic_api_key", "sk-test")
        app.prefs().edit().putString("ai_model", "anthropic:claude-3-5-haiku-latest").commit()
        press(ToolbarKey.AI_ASSIST)
        type("hi")
        click("Send")
        // this machine has no internet: each request ends at the provider's host
        waitFor("AI Actions reply") { texts().any { "[Anthropic: unknown host api.anthropic.com" in it } }
        click("\u2715")
        press(ToolbarKey.AI_CLIPBOARD)
        click("Insert")
        waitFor("toast") { ShadowToast.getTextOfLatestToast() != null }
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("AI error: [Anthropic: unknown host api.anthropic.com"))
    }

    @Test
    fun modelPickerWaitsForModelsThenPicks() {
        // This socket binds a free port but never answers, so the model list cannot load and the
        // picker can only report that it is loading; use closes the socket afterwards.
        ServerSocket(0).use { silent ->
            app.prefs().edit().putString("ollama_url", "http://127.0.0.1:${silent.localPort}").commit()
            press(ToolbarKey.AI_CLIPBOARD)
            click("...")
            assertEquals("Loading models…", ShadowToast.getTextOfLatestToast())
        }
        app.prefs().edit().putString("ollama_url", server.url).commit()
        // Dismissing every dialog makes the next press open a fresh picker against the working
        // server.
        ShadowDialog.getShownDialogs().forEach { it.dismiss() }
        press(ToolbarKey.AI_CLIPBOARD)
        // the row names the model in use once the models are in
        waitFor("models") { "llama3.2:1b (Ollama)" in texts() }
        // Clicking the row that names the current model opens the list, and the next click picks
        // another model, which the row then shows.
        click("llama3.2:1b (Ollama)")
        click("slowmodel (Ollama)")
        assertTrue("slowmodel (Ollama)" in texts())
    }

    @Test
    fun savesInstructionSetup() {
        // With the custom URL set, the same server's models appear labelled "(custom)" and are
        // saved with the "openai:" prefix, as the assertions below expect.
        app.prefs().edit().putString("openai_compat_url", server.url).commit()
        assertTrue(toolbarKey(ToolbarKey.AI_CLIPBOARD).performLongClick())
        settle()
        // The row reads "None" until models load, so the click is repeated on every poll until the
        // loaded model appears.
        waitFor("models") { click("None"); "llama3.2:1b (custom)" in texts() }
        click("llama3.2:1b (custom)")
        type("be brief")
        click("Save")
        val prefs = app.prefs()
        assertEquals("openai:llama3.2:1b", prefs.getString("ai_instruction_model", null))
        assertEquals("llama3.2:1b (custom)", prefs.getString("ai_instruction_label", null))
        assertEquals("be brief", prefs.getString("ai_instruction", null))
        assertTrue(ShadowDialog.getShownDialogs().none { it.isShowing })
        // reopened with the server down: its cached models, the chosen one named in the row
        server.close()
        assertTrue(toolbarKey(ToolbarKey.AI_CLIPBOARD).performLongClick())
        waitFor("cached model") { "llama3.2:1b (custom)" in texts() }
    }

    @Test
    fun savesSlotSetup() {
        assertTrue(toolbarKey(ToolbarKey.AI_ASSIST).performLongClick())
        settle()
        waitFor("models") { click("None"); "slowmodel (Ollama)" in texts() }
        click("slowmodel (Ollama)")
        type("be kind")
        click("Save")
        val prefs = app.prefs()
        // This builds the keys ai_slot_0_model, ai_slot_0_label and ai_slot_0_prompt and checks
        // them in that order.
        assertEquals(listOf("ollama:slowmodel", "slowmodel (Ollama)", "be kind"), listOf("model", "label", "prompt").map { prefs.getString("ai_slot_0_$it", null) })
        assertTrue(toolbarKey(ToolbarKey.AI_ASSIST).performLongClick())
        waitFor("the saved slot's model") { "slowmodel (Ollama)" in texts() }
    }

    @Test
    fun savesVoiceModeSetupThatTheVoiceServiceApplies() {
        assertTrue(toolbarKey(ToolbarKey.VOICE).performLongClick())
        settle()
        click("\u25cb Summarize")
        click("Save")
        // Summarize is stored as mode 2, and the engine pref is saved as "google" even though this
        // test never picks an engine.
        assertEquals(2, app.prefs().getInt("ai_voice_mode", 0))
        assertEquals("google", app.prefs().getString("ai_voice_engine", null))
        assertEquals("Voice mode saved: Summarize", ShadowToast.getTextOfLatestToast())
        // The permission is granted before the service starts, so that it can begin recognition.
        shadowOf(app).grantPermissions(android.Manifest.permission.RECORD_AUDIO)
        val service = Robolectric.buildService(VoiceRecordingService::class.java).create().also { it.startCommand(0, 1); settle() }
        // This feeds "buy milk" in as the latest recognizer's result.
        shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer())
            .triggerOnResults(Bundle().apply { putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, arrayListOf("buy milk")) })
        // The stop intent is sent with start id 2, after the start command's id 1, and it should
        // lead to the transcript being summarized and committed.
        service.withIntent(Intent("helium314.keyboard.VOICE_STOP")).startCommand(0, 2)
        waitFor("summarized transcript") { text.toString().startsWith("You said: buy milk [system: Summarize this dictated text") }
    }

    @Test
    fun generatesSystemPromptIntoInstruction() {
        assertTrue(toolbarKey(ToolbarKey.AI_CLIPBOARD).performLongClick())
        type("pirate")
        // "Generate prompt" is clicked on each poll until the model list it opens has loaded.
        waitFor("models") { click("Generate prompt"); "llama3.2:1b (Ollama)" in texts() }
        click("llama3.2:1b (Ollama)")
        waitFor("prompt") { editTexts().any { it.text.startsWith("You said: pirate [system: ") } }
        click("Save")
        assertTrue(app.prefs().getString("ai_instruction", null)!!.startsWith("You said: pirate [system: "))
    }

    @Test
    fun processTextRunsWithPickedModelAndReturnsResult() {
        val intent = Intent(Intent.ACTION_PROCESS_TEXT).setType("text/plain").putExtra(Intent.EXTRA_PROCESS_TEXT, "make me loud")
        val activity = Robolectric.buildActivity(ProcessTextActivity::class.java, intent).setup().get()
        // The lambda fetches the decor view each time, so every lookup searches the activity's
        // current window and not the dialogs.
        val root = { activity.window.decorView }
        waitFor("models") { "llama3.2:1b (Ollama)" in texts(root()) }
        assertTrue(listOf("make me loud", "Cancel", "Run").all { it in texts(root()) })
        click("llama3.2:1b (Ollama)", root())
        // The model list opens as a dialog, so this click uses the default dialog search rather
        // than the activity root.
        click("qwen2.5:0.5b (Ollama)")
        // The first node that accepts text is the instruction field, and its SetText action enters
        // "shout" directly.
        nodes(root()).first { it.config.contains(SemanticsActions.SetText) }.config[SemanticsActions.SetText].action!!(AnnotatedString("shout"))
        click("Run", root())
        waitFor("result") { activity.isFinishing }
        assertEquals(android.app.Activity.RESULT_OK, shadowOf(activity).resultCode)
        assertEquals("You said: make me loud [system: shout] [turns: 1]", shadowOf(activity).resultIntent.getStringExtra(Intent.EXTRA_PROCESS_TEXT))
        // The last request's body shows that the newly picked model was the one sent.
        assertEquals("qwen2.5:0.5b", server.requests.last().second.getString("model"))
    }

    /**
     * The key's position in the second list selects its button label from the first list, so
     * AI_CLIPBOARD at index 1 maps to "AI clip". A key missing from the list gives index -1 and
     * throws.
     */
    private fun toolbarKey(key: ToolbarKey) = buttons(keys)[listOf("AI", "AI clip", "Mic", "Settings")[listOf(ToolbarKey.AI_ASSIST,
        ToolbarKey.AI_CLIPBOARD, ToolbarKey.VOICE, ToolbarKey.SETTINGS).indexOf(key)]]!!

    private fun press(key: ToolbarKey) { toolbarKey(key).performClick(); settle() }

    private fun type(text: String) {
        // Each character is typed by clicking the key button labelled with it, with a space mapped
        // to "space". A character that has no key fails on !!.
        for (c in text) buttons(keys)[if (c == ' ') "space" else c.toString()]!!.performClick()
        settle()
    }

    /**
     * The maps are merged in tree order, so when a label appears twice, the button found later
     * wins.
     */
    private fun buttons(view: View): Map<String, Button> = when (view) {
        is Button -> mapOf(view.text.toString() to view)
        is ViewGroup -> (0 until view.childCount).map { buttons(view.getChildAt(it)) }.fold(emptyMap()) { a, b -> a + b }
        else -> emptyMap()
    }

    private fun editTexts(view: View = dialogRoots().first()): List<EditText> = when (view) {
        is EditText -> listOf(view)
        is ViewGroup -> (0 until view.childCount).flatMap { editTexts(view.getChildAt(it)) }
        else -> emptyList()
    }

    /**
     * The shadow list can also hold dialogs that were closed, so only those still showing are
     * searched.
     */
    private fun dialogRoots() = ShadowDialog.getShownDialogs().filter { it.isShowing }.map { it.window!!.decorView }

    /**
     * With no root given, every showing dialog is searched. Merged semantics fold a button's child
     * text into the clickable node, so click can match it by label.
     */
    private fun nodes(root: View? = null): List<SemanticsNode> = (root?.let { listOf(it) } ?: dialogRoots()).flatMap { composeRoots(it) }
        .flatMap { it.semanticsOwner.getAllSemanticsNodes(mergingEnabled = true) }

    private fun composeRoots(view: View): List<ViewRootForTest> = when (view) {
        is ViewRootForTest -> listOf(view)
        is ViewGroup -> (0 until view.childCount).flatMap { composeRoots(view.getChildAt(it)) }
        else -> emptyList()
    }

    private fun labels(node: SemanticsNode) = node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
        node.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty()

    private fun texts(root: View? = null) = nodes(root).flatMap { labels(it) }

    private fun click(label: String, root: View? = null) {
        // The last match wins, which favours the most recently shown dialog when several dialogs
        // carry the same label.
        val node = nodes(root).lastOrNull { label in labels(it) && it.config.contains(SemanticsActions.OnClick) }
            ?: throw AssertionError("no '$label' to click in ${texts(root)}")
        node.config[SemanticsActions.OnClick].action!!()
        settle()
    }

    /**
     * Three rounds let work scheduled by one round run in the next, and each 50 ms idle runs
     * delayed looper messages due in that span.
     */
    private fun settle() = repeat(3) {
        Snapshot.sendApplyNotifications()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
    }

    private fun waitFor(what: String, condition: () -> Boolean) {
        // The deadline is 10 seconds, polled every 20 ms plus a settle. On timeout, the error
        // lists every visible label to show what the screen held.
        val end = System.currentTimeMillis() + 10_000
        while (!condition()) {
            if (System.currentTimeMillis() > end) throw AssertionError("timed out waiting for $what: ${texts()}")
            Thread.sleep(20)
            settle()
        }
    }
}
