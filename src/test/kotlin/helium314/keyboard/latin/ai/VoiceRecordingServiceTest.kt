/*
 * Starts voice input the way the app itself does: through the keyboard's Mic and AI buttons, the
 * quick settings tile, and the stop intents that VoiceRecordingService receives. Robolectric
 * supplies what the device would. ShadowAudioRecord feeds constant audio, ShadowSpeechRecognizer
 * hands back results and errors on demand, and a local test server answers the Ollama,
 * OpenAI-compatible and Whisper endpoints. Each test builds the service with startService,
 * triggers a result or error, and sends a stop intent with a later start id. It then checks the
 * editor, the clipboard, toasts, started intents and the service's overlays. The overlays are
 * Compose views, read and clicked through their semantics nodes. Because recording and network
 * calls run in real time, settle and waitFor pump the main looper and poll until a value appears
 * or ten seconds pass.
 */
package helium314.keyboard.latin.ai

import android.Manifest
import android.app.Application
import android.content.ClipboardManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.os.Looper
import android.os.SystemClock
import android.speech.RecognitionService
import android.speech.SpeechRecognizer
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.BaseInputConnection
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethod
import android.widget.Button
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import androidx.test.core.app.ApplicationProvider
import helium314.keyboard.latin.LatinIME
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
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowSpeechRecognizer
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowVibrator
import java.net.ServerSocket
import java.time.Duration

/** Voice input as the host starts it: the keyboard's mic key, the tile and the stop actions' intents. */
@RunWith(RobolectricTestRunner::class)
class VoiceRecordingServiceTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private lateinit var server: AiStandInServer
    /**
     * Text of the first clipboard item, or null when nothing has been copied yet.
     */
    private val clipboard get() = (app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip?.getItemAt(0)?.text?.toString()

    @Before
    fun start() {
        // Each test gets a fresh server, and the Ollama and Whisper URLs point to it, so every
        // request lands in its log.
        server = AiStandInServer()
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        app.prefs().edit().putString("ollama_url", server.url).putString("ai_model", "ollama:llama3.2:1b").putString("whisper_url", server.url).commit()
        // the microphone hears a constant tone
        ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
            override fun readInByteArray(audioData: ByteArray, offsetInBytes: Int, sizeInBytes: Int, isBlocking: Boolean): Int {
                // Each read reports its whole buffer as filled, so recording never runs dry, and
                // the 5 ms sleep keeps it from spinning.
                Thread.sleep(5); audioData.fill(7, offsetInBytes, offsetInBytes + sizeInBytes); return sizeInBytes
            }
        })
        // LatinIME.active and isRecording are static, so they are reset here; otherwise a keyboard
        // or recording left over from an earlier test would change where transcripts go.
        LatinIME.active = null
        VoiceRecordingService.isRecording.set(false)
    }

    @After
    fun stop() = server.close()

    @Test
    fun micKeyRecordsThenSecondPressTypesTranscriptIntoEditor() {
        val ime = Robolectric.buildService(LatinIME::class.java).create().get()
        // A full-editor BaseInputConnection keeps an editable buffer, so whatever the keyboard
        // commits can be read back on the line that checks the editor.
        val editor = BaseInputConnection(View(app), true)
        (ime.onCreateInputMethodInterface() as InputMethod).startInput(editor, EditorInfo())
        val mic = buttons(ime.onCreateInputView()).first { it.text == "Mic" }
        mic.performClick()
        // The mic press only records a start intent; the test has to run the service on that
        // intent itself.
        val service = startService(shadowOf(app).nextStartedService)
        assertTrue(VoiceRecordingService.isRecording.get())
        assertTrue("stop overlay", service.get().overlayView!!.isAttachedToWindow)
        assertEquals(1, recognizerIntent().getIntExtra("android.speech.extra.MAX_RESULTS", 0))
        // Two alternatives are delivered, but only the first is typed.
        results("hello world", "hollow word")
        // A result makes the device vibrate for 50 ms.
        assertEquals(50L, shadowOf(app.getSystemService(android.os.Vibrator::class.java)).milliseconds)
        mic.performClick()
        // The second mic press sends another intent to the same service, with start id 2.
        service.withIntent(shadowOf(app).nextStartedService).startCommand(0, 2)
        settle()
        assertEquals("hello world", editor.editable.toString())
        assertNull(service.get().overlayView)
        assertTrue(shadowOf(service.get()).isStoppedBySelf)
        assertFalse(VoiceRecordingService.isRecording.get())
    }

    @Test
    fun stopBeforeResultWaitsForItAndCopiesWithoutKeyboard() {
        val service = startService()
        // The stop arrives before any result, so the service shows "Transcribing…" and keeps
        // running until the result comes.
        service.withIntent(Intent("helium314.keyboard.VOICE_STOP")).startCommand(0, 2)
        settle()
        assertEquals("Transcribing…", ShadowToast.getTextOfLatestToast())
        results("note to self")
        settle()
        assertEquals("note to self", clipboard)
        assertTrue(shadowOf(service.get()).isStoppedBySelf)
    }

    @Test
    fun noSpeechAndRecognizerErrorsToastAndStop() {
        // Each pair is a trigger and the toast it should cause; an empty result list counts as no
        // speech, and a client error stops quietly, so no toast is expected.
        for ((trigger, toast) in listOf<Pair<() -> Unit, String?>>({ results() } to "No speech detected",
                { error(SpeechRecognizer.ERROR_NETWORK) } to "Network error", { error(SpeechRecognizer.ERROR_AUDIO) } to "Audio recording error",
                { error(SpeechRecognizer.ERROR_CLIENT) } to null)) {
            // Clearing toasts per case keeps the null case from seeing a toast from the case
            // before.
            ShadowToast.reset()
            val service = startService()
            trigger()
            settle()
            assertEquals(toast, ShadowToast.getTextOfLatestToast())
            assertNull(service.get().overlayView)
            assertTrue(shadowOf(service.get()).isStoppedBySelf)
        }
    }

    @Test
    fun withoutMicrophonePermissionOpensAppSettings() {
        // Without the microphone permission, the service opens the app's details in settings and
        // stops without recording.
        shadowOf(app).denyPermissions(Manifest.permission.RECORD_AUDIO)
        val service = startService()
        assertEquals(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(app).nextStartedActivity.action)
        assertFalse(VoiceRecordingService.isRecording.get())
        assertTrue(shadowOf(service.get()).isStoppedBySelf)
    }

    @Test
    fun whisperRecordsUploadsAndStopShareShares() {
        app.prefs().edit().putString("ai_voice_engine", "whisper").commit()
        val service = startService()
        // Whisper records real audio, so 300 ms gives it bytes to upload.
        Thread.sleep(300)
        service.withIntent(Intent("helium314.keyboard.VOICE_STOP_SHARE")).startCommand(0, 2)
        val chooser = waitFor("share sheet") { shadowOf(app).nextStartedActivity }
        val shared = (chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java))!!.getStringExtra(Intent.EXTRA_TEXT)!!
        // The server reports how many bytes it received; four or more digits means at least 1000
        // bytes were recorded.
        assertTrue(shared, Regex("Transcribed \\d{4,} bytes with whisper").matches(shared))
        assertTrue(server.requests.any { it.first == "POST /v1/audio/transcriptions" })
    }

    @Test
    fun whisperUsesFallbackUrlThenReportsServerDown() {
        // ServerSocket(0) takes a free port and closes it again, leaving a URL where nothing
        // listens.
        val down = ServerSocket(0).use { "http://127.0.0.1:${it.localPort}" }
        app.prefs().edit().putString("ai_voice_engine", "whisper").putString("whisper_url", down).putString("whisper_url_fallback", server.url).commit()
        startService().also { Thread.sleep(300) }.withIntent(Intent("helium314.keyboard.VOICE_STOP")).startCommand(0, 2)
        // The main Whisper URL fails, so the transcript must come from the fallback server.
        waitFor("fallback transcript") { clipboard?.takeIf { it.startsWith("Transcribed ") } }
        // With both URLs down, the service toasts a connection error and stops.
        app.prefs().edit().putString("whisper_url_fallback", down).commit()
        val service = startService().also { Thread.sleep(300) }
        service.withIntent(Intent("helium314.keyboard.VOICE_STOP")).startCommand(0, 2)
        waitFor("error toast") { ShadowToast.getTextOfLatestToast()?.takeIf { it == "[Whisper] Cannot connect to Whisper server" } }
        waitFor("stopped") { shadowOf(service.get()).isStoppedBySelf.takeIf { it } }
    }

    @Test
    fun stopRewritesThroughChosenOrGivenVoiceModeOrKeepsTranscriptWhenAiIsDown() {
        // The saved mode, plus one custom mode, applies to a plain stop; a VOICE_STOP_MODE intent
        // picks its mode by voice_mode_index instead.
        app.prefs().edit().putString("ai_voice_model", "ollama:qwen2.5:0.5b").putInt("ai_voice_mode", 3)
            .putString("ai_voice_custom_modes", """[{"name":"Formal","prompt":"Make it formal"}]""").commit()
        for ((stop, said) in listOf(Intent("helium314.keyboard.VOICE_STOP") to "buy milk today",
                Intent("helium314.keyboard.VOICE_STOP_MODE").putExtra("voice_mode_index", 1) to "call mom")) {
            val service = startService()
            results(said)
            service.withIntent(stop).startCommand(0, 2)
            // the mode's prompt goes along as the system message
            waitFor("rewritten text") { clipboard?.takeIf { it.startsWith("You said: $said [system: ") } }
        }
        // One chat request per stop, so each rewrite went through the model.
        assertTrue(server.requests.count { it.first == "POST /api/chat" } == 2)
        // Pointing Ollama to a closed port makes the rewrite fail; the raw transcript is copied
        // instead, and an "AI error: " toast is shown.
        app.prefs().edit().putString("ollama_url", ServerSocket(0).use { "http://127.0.0.1:${it.localPort}" }).commit()
        val service = startService()
        results("server is down")
        service.withIntent(Intent("helium314.keyboard.VOICE_STOP")).startCommand(0, 2)
        waitFor("transcript as it is") { clipboard?.takeIf { it == "server is down" } }
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("AI error: "))
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // text wraps as on a device, so a long reply takes its lines
    fun stopAndExecuteSendsCommandToAiWithTypedFollowUpThenClose() {
        val service = startService()
        results("open the door")
        service.withIntent(Intent("helium314.keyboard.VOICE_STOP_EXECUTE")).startCommand(0, 2)
        // The overlay is read again on every call rather than kept.
        val overlay = { service.get().executeOverlayView!! }
        waitFor("reply") { texts(overlay()).firstOrNull { it.startsWith("You said: open the door") } }
        // a reply past 600 characters shows whole
        val followUp = "and lock it" + " now".repeat(150)
        // The follow-up is typed by calling the text field's set-text action directly.
        nodes(overlay()).first { it.config.contains(SemanticsActions.SetText) }.config[SemanticsActions.SetText].action!!(AnnotatedString(followUp))
        click("Send", overlay())
        waitFor("follow-up reply") { texts(overlay()).firstOrNull { it.startsWith("You said: $followUp [") } }
        // Even after the long reply, Speak, Send and the field must all fit within the window's
        // height.
        val window = overlay().rootView.height
        for (control in listOf("Speak", "Send")) nodes(overlay()).first { control in labels(it) }.boundsInRoot
            .let { assertTrue("$control on screen", it.height > 0 && it.bottom <= window) }
        assertTrue("field on screen", nodes(overlay()).first { it.config.contains(SemanticsActions.SetText) }.boundsInRoot.bottom <= window)
        // Registers a component for RecognitionService.SERVICE_INTERFACE, so the package manager
        // reports a speech recognizer before Speak is pressed.
        val recognition = ComponentName(app, "test.Recognition")
        shadowOf(app.packageManager).addServiceIfNotPresent(recognition)
        shadowOf(app.packageManager).addIntentFilterForService(recognition, IntentFilter(RecognitionService.SERVICE_INTERFACE))
        click("Speak", overlay())
        results("and close it")
        waitFor("spoken follow-up reply") { texts(overlay()).firstOrNull { it.startsWith("You said: and close it") } }
        // This click must remove the execute overlay and stop the service.
        click("\u2715", overlay())
        assertNull(service.get().executeOverlayView)
        assertTrue(shadowOf(service.get()).isStoppedBySelf)
    }

    @Test
    fun stopOverlayTapStopsOrSharesAndLongPressOpensExecuteAndModes() {
        val overlay = startService().get().overlayView!!
        // Action and mode index of the next started service intent; the index is -1 when absent,
        // and the result is null if nothing was started.
        val started = { shadowOf(app).nextStartedService?.let { it.action to it.getIntExtra("voice_mode_index", -1) } }
        press(overlay, "Stop", 0)
        assertEquals("helium314.keyboard.VOICE_STOP" to -1, started())
        press(overlay, "Share", 0)
        assertEquals("helium314.keyboard.VOICE_STOP_SHARE" to -1, started())
        // Holding Share for 1000 ms opens a menu of modes with no Execute in it; "Clean up" then
        // shares with mode index 1.
        press(overlay, "Share", 1000)
        assertFalse("Execute" in texts(overlay))
        click("Clean up", overlay)
        assertEquals("helium314.keyboard.VOICE_STOP_SHARE" to 1, started())
        // A tap on Stop while the menu is open only closes the menu.
        press(overlay, "Stop", 0)
        assertEquals("a tap closes the menu", null, started())
        assertFalse("Clean up" in texts(overlay))
        // Holding Stop offers Execute as well as the modes; "Summarize" maps to mode index 2.
        press(overlay, "Stop", 1000)
        click("Execute", overlay)
        assertEquals("helium314.keyboard.VOICE_STOP_EXECUTE" to -1, started())
        click("Summarize", overlay)
        assertEquals("helium314.keyboard.VOICE_STOP_MODE" to 2, started())
    }

    @Test
    fun tileStartsRecordingAndStopsIt() {
        // The tile's first click starts recording, and a click while recording sends VOICE_STOP.
        val tile = Robolectric.buildService(VoiceTileService::class.java).create().get()
        tile.onClick()
        startService(shadowOf(app).nextStartedService)
        tile.onClick()
        assertEquals("helium314.keyboard.VOICE_STOP", shadowOf(app).nextStartedService.action)
    }

    @Test
    fun tileVoiceModeOnCompatServerAndExecuteOnCloudModelInFreshProcess() {
        // The Anthropic key is written straight into the secure_api_keys preferences file, without
        // SecureApiKeys.
        app.getSharedPreferences("secure_api_keys", Context.MODE_PRIVATE).edit().putString("anthropic_api_key", "sk-test").commit()
        // nothing else has run in the process: no keyboard or screen has set the app context
        AiServiceSync::class.java.getDeclaredField("appContext").apply { isAccessible = true }.set(null, null)
        // The voice rewrite goes to the OpenAI-compatible server, while execute uses the Anthropic
        // model, whose request cannot reach its host.
        app.prefs().edit().putString("openai_compat_url", server.url).putString("ai_voice_model", "openai:llama3.2:1b").putInt("ai_voice_mode", 1)
            .putString("ai_model", "anthropic:claude-3-5-haiku-latest").commit()
        val tile = Robolectric.buildService(VoiceTileService::class.java).create().get()
        tile.onClick()
        var service = startService(shadowOf(app).nextStartedService)
        results("call mom")
        service.withIntent(Intent("helium314.keyboard.VOICE_STOP")).startCommand(0, 2)
        waitFor("rewritten on the compatible server") { clipboard?.takeIf { it.startsWith("You said: call mom [system: ") } }
        tile.onClick()
        service = startService(shadowOf(app).nextStartedService)
        results("open the door")
        service.withIntent(Intent("helium314.keyboard.VOICE_STOP_EXECUTE")).startCommand(0, 2)
        // The error text shows that execute reached the Anthropic client even though nothing had
        // set appContext.
        waitFor("network error") { texts(service.get().executeOverlayView!!).firstOrNull { it.startsWith("Error: [Anthropic: unknown host") } }
    }

    @Test
    fun aiActionsDialogVoiceInputSendsTranscript() {
        val ime = Robolectric.buildService(LatinIME::class.java).create().get()
        // The keyboard's AI button opens a dialog; that dialog is read again on each step through
        // ShadowDialog.
        buttons(ime.onCreateInputView()).first { it.text == "AI" }.performClick()
        settle()
        val dialog = { ShadowDialog.getLatestDialog().window!!.decorView }
        click("Voice input", dialog())
        results("reverse these words")
        waitFor("reply") { texts(dialog()).firstOrNull { "You said: reverse these words" in it } }
        app.prefs().edit().putString("ai_voice_engine", "whisper").commit()
        // Voice reply is pressed twice, once to start and once to stop, with 300 ms of Whisper
        // recording in between.
        click("Voice reply", dialog())
        Thread.sleep(300)
        click("Voice reply", dialog())
        // the follow-up, spoken through Whisper
        waitFor("reply to the Whisper transcript") { texts(dialog()).firstOrNull { Regex("You said: Transcribed \\d+ bytes with whisper").containsMatchIn(it) } }
    }

    /**
     * A null intent builds the service without one; the first command uses start id 1, and later
     * stop intents in the tests use 2.
     */
    private fun startService(intent: Intent? = null): ServiceController<VoiceRecordingService> =
        Robolectric.buildService(VoiceRecordingService::class.java, intent).create().also { it.startCommand(0, 1); settle() }

    private fun recognizerIntent() = shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).lastRecognizerIntent

    private fun results(vararg texts: String) {
        // Delivers the given texts as the latest recognizer's results and settles; zero texts
        // makes an empty result list.
        shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer())
            .triggerOnResults(Bundle().apply { putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, arrayListOf(*texts)) })
        settle()
    }

    /**
     * Unlike results, this does not settle, so the caller settles afterwards.
     */
    private fun error(code: Int) = shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnError(code)

    /**
     * Collects every Button in the view tree, depth first.
     */
    private fun buttons(view: View): List<Button> = when (view) {
        is Button -> listOf(view)
        is ViewGroup -> (0 until view.childCount).flatMap { buttons(view.getChildAt(it)) }
        else -> emptyList()
    }

    /**
     * Merged semantics nodes of every Compose root under the view, so text and click actions of a
     * control fall on one node.
     */
    private fun nodes(root: View): List<SemanticsNode> = composeRoots(root).flatMap { it.semanticsOwner.getAllSemanticsNodes(mergingEnabled = true) }

    private fun composeRoots(view: View): List<ViewRootForTest> = when (view) {
        is ViewRootForTest -> listOf(view)
        is ViewGroup -> (0 until view.childCount).flatMap { composeRoots(view.getChildAt(it)) }
        else -> emptyList()
    }

    /**
     * A node's labels are its texts plus its content descriptions.
     */
    private fun labels(node: SemanticsNode) = node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
        node.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty()

    private fun texts(root: View) = nodes(root).flatMap { labels(it) }

    /**
     * Prefers the last clickable node that carries the label itself. Otherwise it takes the first
     * clickable node with a child that carries it, as when a button's text stays on a child node.
     */
    private fun click(label: String, root: View) {
        val node = nodes(root).lastOrNull { label in labels(it) && it.config.contains(SemanticsActions.OnClick) }
            ?: nodes(root).first { n -> n.config.contains(SemanticsActions.OnClick) && n.children.any { label in labels(it) } }
        node.config[SemanticsActions.OnClick].action!!()
        settle()
    }

    private fun press(root: View, label: String, holdMs: Long) {
        // The touch lands at the center of the first node that has the label.
        val at = nodes(root).first { label in labels(it) }.boundsInRoot.center
        val down = SystemClock.uptimeMillis()
        root.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, at.x, at.y, 0))
        // the long press timeout runs on real time
        repeat((holdMs / 50).toInt() + 1) { Thread.sleep(50); shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)) }
        root.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, at.x, at.y, 0))
        settle()
    }

    /**
     * Three rounds of applying Compose snapshot changes and advancing the main looper by 50 ms, so
     * work posted by one round runs in the next.
     */
    private fun settle() = repeat(3) {
        Snapshot.sendApplyNotifications()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
    }

    /**
     * Polls for up to ten seconds of real time and returns the first non-null value; on timeout it
     * throws an AssertionError naming what it waited for.
     */
    private fun <T> waitFor(what: String, value: () -> T?): T {
        val end = System.currentTimeMillis() + 10_000
        while (true) {
            settle()
            value()?.let { return it }
            if (System.currentTimeMillis() > end) throw AssertionError("timed out waiting for $what")
            Thread.sleep(20)
        }
    }
}
