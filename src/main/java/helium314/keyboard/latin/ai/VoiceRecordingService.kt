/*
 * Runs a started service that records speech, turns it into text and passes the text on. A start
 * without a known action begins recording, through WhisperRecorder or the platform
 * SpeechRecognizer, and shows the stop overlay; if that overlay is already up, the start stops the
 * recording instead. A stop fixes the destination once, then waits for the transcript, either from
 * the Whisper worker thread or from sttReady, whose setter delivers when it turns true after a
 * stop. deliver may rewrite the text with a voice-mode prompt on a worker thread, and send then
 * commits, shares or opens the execute overlay. Overlay and state changes are posted to
 * mainHandler.
 */
package helium314.keyboard.latin.ai

import android.Manifest
import android.app.Service
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.PixelFormat
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.VibrationEffect
import android.os.Vibrator
import android.provider.Settings
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.setViewTreeLifecycleOwner
import androidx.lifecycle.setViewTreeViewModelStoreOwner
import androidx.savedstate.setViewTreeSavedStateRegistryOwner
import helium314.keyboard.R
import helium314.keyboard.latin.LatinIME
import helium314.keyboard.latin.utils.DialogLifecycleOwner
import helium314.keyboard.latin.utils.Theme
import helium314.keyboard.latin.utils.prefs
import helium314.keyboard.settings.screens.BUILTIN_VOICE_MODES
import org.json.JSONArray
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Voice input. Started without an action (the keyboard's VOICE key, the tile) it records, with Android's speech
 * recognizer or, when ai_voice_engine is "whisper", the microphone for the Whisper server, under a stop overlay.
 * The stop actions deliver the transcript: VOICE_STOP to the keyboard's editor (else the clipboard),
 * VOICE_STOP_SHARE to a share sheet, VOICE_STOP_EXECUTE to the execute overlay (a command for the AI, with
 * follow-ups); the voice mode (voice_mode_index, else the chosen ai_voice_mode) may first rewrite it with its prompt.
 */
class VoiceRecordingService : Service() {
    /**
     * The Whisper and voice-mode threads post their overlay, state and delivery steps here, so
     * Compose states and windows change on the main thread.
     */
    val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Cleared when recording starts; deliver reads null as empty.
     */
    var pendingTranscript: String? = null
    /** Set when the recognizer's transcript is in [pendingTranscript]; a stop that waited for it delivers then. */
    val sttReady: MutableState<Boolean> = ReadyState(mutableStateOf(false))
    /**
     * True while Whisper transcription or a voice-mode rewrite runs, which makes the stop overlay
     * show the transcribing text. VoiceOverlayTask case 3 clears it.
     */
    val isProcessing = mutableStateOf(false)
    /**
     * Set when the stop overlay is added and cleared by removeStopOverlay. While it is set,
     * onStartCommand turns a plain start into a stop.
     */
    var overlayView: View? = null
    var executeOverlayView: View? = null
    private var recognizer: SpeechRecognizer? = null
    private var recorder: WhisperRecorder? = null
    /**
     * Null until the first stop; once set, it blocks further stops and lets sttReady deliver.
     */
    private var destination: VoiceRecordingServiceStopDestination? = null
    /**
     * The voice mode the stop asked for, or -1 when it asked for none.
     */
    private var modeIndex = -1

    /**
     * Setting this state to true after stop() has set destination delivers at once; this covers a
     * recognizer that finishes after the stop. Setting it to false, or setting it before any stop,
     * only updates the state.
     */
    private inner class ReadyState(val state: MutableState<Boolean>) : MutableState<Boolean> by state {
        override var value: Boolean
            get() = state.value
            set(v) { state.value = v; if (v && destination != null) deliver(pendingTranscript.orEmpty()) }
    }

    /**
     * Gives AiServiceSync its context before any transcription or model call of this service runs.
     */
    override fun onCreate() {
        super.onCreate()
        AiServiceSync.appContext = applicationContext
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Read for every action, but only the SHARE and MODE stops pass it on; the other stops use
        // -1.
        val mode = intent?.getIntExtra("voice_mode_index", -1) ?: -1
        when (intent?.action) {
            "helium314.keyboard.VOICE_STOP" -> stop(VoiceRecordingServiceStopDestination.DESKDROP, -1)
            "helium314.keyboard.VOICE_STOP_SHARE" -> stop(VoiceRecordingServiceStopDestination.SHARE, mode)
            "helium314.keyboard.VOICE_STOP_EXECUTE" -> stop(VoiceRecordingServiceStopDestination.EXECUTE, -1)
            "helium314.keyboard.VOICE_STOP_MODE" -> stop(VoiceRecordingServiceStopDestination.DESKDROP, mode)
            // the mic key or the tile again while the stop overlay shows stops it
            else -> if (overlayView != null) stop(VoiceRecordingServiceStopDestination.DESKDROP, -1) else startRecording()
        }
        // If the process is killed, the service is not restarted, so a cut-off recording is not
        // resumed.
        return START_NOT_STICKY
    }

    /**
     * Releases whatever a recording may still hold, however the service ends. That means the
     * recognizer, the recorder (the file its stop returns is dropped), both overlays and the
     * recording flag, with the tile told afterwards.
     */
    override fun onDestroy() {
        cleanupSpeechRecognizer()
        recorder?.stop()
        removeStopOverlay()
        removeExecuteOverlay()
        isRecording.set(false)
        VoiceTileService.requestListeningState(this)
        super.onDestroy()
    }

    private fun startRecording() {
        // Without the microphone permission (0 is PERMISSION_GRANTED), the app's settings page
        // opens and the service ends without recording.
        if (Build.VERSION.SDK_INT >= 23 && checkSelfPermission(Manifest.permission.RECORD_AUDIO) != 0) {
            openAppSettings()
            stopSelf()
            return
        }
        // Cleared before either engine starts, so only this recording's result fills them.
        pendingTranscript = null
        sttReady.value = false
        // Any other engine value, including the empty default, uses the platform recognizer.
        if (prefs().getString("ai_voice_engine", "") == "whisper") {
            recorder = WhisperRecorder(this).also { it.start() }
        } else {
            recognizer = SpeechRecognizer.createSpeechRecognizer(this).apply {
                // The recognizer's result comes back through this listener and sttReady, which is
                // the path stop() waits on.
                setRecognitionListener(GoogleSttRecognitionListener(this@VoiceRecordingService, this@VoiceRecordingService))
                startListening(Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
                    .putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
                    .putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 1))
            }
        }
        isRecording.set(true)
        VoiceTileService.requestListeningState(this)
        // The stop overlay sits at the top end of the screen and takes no focus (see addOverlay).
        overlayView = addOverlay(Gravity.TOP or Gravity.END) { StopOverlay() }
    }

    /** Ends recording; the transcript goes to [dest] (through voice mode [mode] when it is >= 0). */
    private fun stop(dest: VoiceRecordingServiceStopDestination, mode: Int) {
        // Only the first stop counts; later stop intents, such as a repeated tap, are ignored
        // while the transcript is on its way.
        if (destination != null) return
        destination = dest
        modeIndex = mode
        isRecording.set(false)
        VoiceTileService.requestListeningState(this)
        val whisper = recorder
        // The recorder is detached at once, so onDestroy won't stop it again, and its file is
        // transcribed on a worker thread.
        if (whisper != null) {
            recorder = null
            isProcessing.value = true
            mainHandler.post(VoiceOverlayTask(this, 1))
            Thread {
                val file = whisper.stop()
                // A null file becomes an empty transcript, which ends below as no speech.
                val text = if (file == null) "" else AiServiceSync.transcribeWithWhisper(file, prefs(), null)
                mainHandler.post {
                    when {
                        // Text starting with [Whisper is treated as an error message. It is shown
                        // as a long toast, and the service ends without delivering.
                        text.startsWith("[Whisper") -> {
                            Toast.makeText(this, text, Toast.LENGTH_LONG).show()
                            mainHandler.post(VoiceOverlayTask(this, 3))
                            stopSelf()
                        }
                        // A blank transcript removes the overlay, shows that no speech was
                        // detected and ends the service.
                        text.isBlank() -> { mainHandler.post(VoiceOverlayTask(this, 5)); stopSelf() }
                        else -> deliver(text)
                    }
                }
            }.start()
        } else if (sttReady.value) {
            // The recognizer finished before the stop, so the stored transcript goes out now.
            deliver(pendingTranscript.orEmpty())
        } else {
            // the recognizer's result arrives through GoogleSttRecognitionListener and sttReady
            mainHandler.post(VoiceOverlayTask(this, 1))
            // After stopListening, sttReady's setter delivers the result. The elvis branch only
            // runs when there is no recognizer, and then the service just ends.
            recognizer?.stopListening() ?: stopSelf()
        }
    }

    /** Sends [transcript] on, rewritten first by the voice mode: the stop's own, else the chosen one (ai_voice_mode) unless executing. */
    private fun deliver(transcript: String) {
        val prefs = prefs()
        // A mode from the stop wins. An execute stop without one gets -1, meaning no rewrite.
        // Otherwise ai_voice_mode (default 0) applies. So VOICE_STOP rewrites with the chosen
        // mode, VOICE_STOP_MODE with voice_mode_index 2 uses mode 2, and VOICE_STOP_EXECUTE sends
        // the raw transcript.
        val mode = if (modeIndex >= 0 || destination == VoiceRecordingServiceStopDestination.EXECUTE) modeIndex else prefs.getInt("ai_voice_mode", 0)
        val prompt = if (mode < 0) "" else modePrompt(prefs, mode)
        // A blank prompt, for example from a custom index past the saved modes, passes the
        // transcript on unchanged.
        if (prompt.isBlank()) { send(transcript); return }
        isProcessing.value = true
        Thread {
            // when the model can't be reached the transcript goes on as it is
            val text = try {
                // Runs on the worker thread with voiceModel: ai_voice_model, else ai_model.
                AiServiceSync.processWithModelAndInstruction(transcript, voiceModel(prefs), prompt, prefs, null)
            } catch (e: Exception) {
                mainHandler.post { Toast.makeText(this, getString(R.string.ai_error_prefix, e.message ?: e.toString()), Toast.LENGTH_LONG).show() }
                transcript
            }
            // A blank rewrite falls back to the original transcript.
            mainHandler.post { send(text.ifBlank { transcript }) }
        }.start()
    }

    private fun send(text: String) {
        // Posted, so the stop overlay goes and isProcessing clears after the current main-thread
        // work, whatever the destination.
        mainHandler.post(VoiceOverlayTask(this, 3))
        when (destination) {
            VoiceRecordingServiceStopDestination.SHARE -> {
                // FLAG_ACTIVITY_NEW_TASK is needed because the chooser is started from a service.
                startActivity(Intent.createChooser(Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text), null)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                stopSelf()
            }
            // This branch doesn't call stopSelf, so the service stays up while the execute overlay
            // is shown.
            VoiceRecordingServiceStopDestination.EXECUTE -> showExecuteOverlay(text)
            else -> {
                // The text goes into the field the keyboard is editing; with no active keyboard
                // connection, it is copied to the clipboard instead.
                val editor = LatinIME.active?.currentInputConnection
                if (editor != null) editor.commitText(text, 1)
                else (getSystemService(CLIPBOARD_SERVICE) as ClipboardManager).setPrimaryClip(ClipData.newPlainText("voice", text))
                stopSelf()
            }
        }
    }

    fun cleanupSpeechRecognizer() {
        recognizer?.destroy()
        recognizer = null
    }

    /**
     * Runs VoiceOverlayTask case 2 in place: removes overlayView, logs a failure, and always
     * clears the field. Cases 3, 4 and 5 also come through here.
     */
    fun removeStopOverlay() = VoiceOverlayTask(this, 2).run()

    /**
     * Runs case 0 in place, which removes executeOverlayView if there is one and clears it in
     * every case.
     */
    fun removeExecuteOverlay() = VoiceOverlayTask(this, 0).run()

    fun vibrate(ms: Long) {
        val vibrator = getSystemService(VIBRATOR_SERVICE) as Vibrator
        // API 26 and later get a one-shot effect at default strength; older versions get the plain
        // duration.
        if (Build.VERSION.SDK_INT >= 26) vibrator.vibrate(VibrationEffect.createOneShot(ms, VibrationEffect.DEFAULT_AMPLITUDE))
        else @Suppress("DEPRECATION") vibrator.vibrate(ms)
    }

    /**
     * Opens this app's details page, where the microphone permission can be granted.
     */
    fun openAppSettings() = startActivity(Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", packageName, null))
        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))

    /** Runs the execute overlay's conversation with the tools; the reply goes to [result], on the main thread. Blocks. */
    @Suppress("UNCHECKED_CAST")
    fun executeCommand(history: List<*>, prefs: SharedPreferences, processing: MutableState<*>, done: MutableState<*>,
                       status: MutableState<*>, result: MutableState<*>) {
        // history holds the overlay's conversation as role-to-text pairs; the finished reply is
        // appended on the main thread.
        val chat = history as MutableList<Pair<String, String>>
        // Sends a snapshot, so a later change to history doesn't alter this request.
        val messages = chat.toList().map { AiServiceSync.ChatMessage(it.first, it.second) }
        val model = prefs.getString("ai_mcp_model", "").orEmpty().ifEmpty { prefs.getString("ai_model", "gemini:gemini-2.5-flash").orEmpty() }
        // Matches tool blocks, from an opening TOOL_ marker with a hex id to the nearest closing
        // one, across line breaks, and cuts them from what the overlay shows.
        val toolMarkers = Regex("\u27e6TOOL_[a-f0-9]+\u27e7.*?\u27e6/TOOL_[a-f0-9]+\u27e7", RegexOption.DOT_MATCHES_ALL)
        var previewed = 0
        // the reply so far streams into the overlay as a preview; the finished reply replaces it
        AiServiceSync.chatCompletionWithTools(messages, model, prefs, { sofar ->
            val cleaned = sofar.replace(toolMarkers, "").trim()
            // Only the new tail is posted as preview. With 10 characters already previewed and 14
            // cleaned now, characters 10 to 13 go to the result state.
            if (cleaned.length > previewed) mainHandler.post(StateUpdateRunnable(0, result as MutableState<String>, cleaned.substring(previewed)))
            previewed = cleaned.length
        }, { reply ->
            val cleaned = reply.replace(toolMarkers, "").trim()
            mainHandler.post {
                // The finished reply replaces the preview and joins history for follow-ups. An
                // error instead only sets status and ends processing, leaving done false.
                chat.add("assistant" to cleaned)
                (result as MutableState<String>).value = cleaned
                (status as MutableState<String>).value = ""
                (processing as MutableState<Boolean>).value = false
                (done as MutableState<Boolean>).value = true
            }
        }, { error ->
            mainHandler.post {
                (status as MutableState<String>).value = "Error: $error"
                (processing as MutableState<Boolean>).value = false
            }
        }, null)
    }

    private fun showExecuteOverlay(command: String) {
        // Any earlier execute overlay is removed first, and each command gets fresh states, so its
        // conversation starts empty.
        removeExecuteOverlay()
        val history = mutableStateListOf<Pair<String, String>>()
        val processing = mutableStateOf(false)
        val done = mutableStateOf(false)
        val status = mutableStateOf("")
        val result = mutableStateOf("")
        // Centered, so the window is focusable and its text field can take typing.
        executeOverlayView = addOverlay(Gravity.CENTER) { ExecuteOverlay(history, processing, done, status, result) }
        showExecuteOverlaySendMessage(history, processing, done, status, result, this, prefs(), command)
    }

    private fun addOverlay(gravity: Int, content: @Composable () -> Unit): View {
        // With no activity behind the overlay, this owner gives Compose its lifecycle, view-model
        // store and saved-state registry. It is resumed before the view is attached.
        val owner = DialogLifecycleOwner()
        val view = ComposeView(this).apply {
            setViewTreeLifecycleOwner(owner)
            setViewTreeViewModelStoreOwner(owner)
            setViewTreeSavedStateRegistryOwner(owner)
            setContent { Theme(false, content) }
        }
        owner.lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_RESUME)
        val type = if (Build.VERSION.SDK_INT >= 26) WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
            else @Suppress("DEPRECATION") WindowManager.LayoutParams.TYPE_PHONE
        // Only the centered execute overlay is focusable. The stop overlay gets
        // FLAG_NOT_FOCUSABLE, so key input stays with the app beneath.
        val params = WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT, type,
            if (gravity == Gravity.CENTER) 0 else WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT)
        params.gravity = gravity
        (getSystemService(WINDOW_SERVICE) as WindowManager).addView(view, params)
        return view
    }

    /** Stop (tap; long press opens the menu: execute, voice modes) and Share (same, the modes then share). */
    @Composable
    private fun StopOverlay() {
        // Both states are handed to the pointer handlers of the two buttons. expanded shows the
        // menu, and forShare hides Execute and sends the mode buttons to share.
        val expanded = remember { mutableStateOf(false) }
        val forShare = remember { mutableStateOf(false) }
        Column(Modifier.background(Color.White).padding(8.dp)) {
            // Processing takes priority over ready, and ready over recording.
            Text(when {
                isProcessing.value -> stringResource(R.string.voice_transcribing)
                sttReady.value -> stringResource(R.string.voice_ready)
                else -> stringResource(R.string.voice_recording)
            })
            Row {
                // The last argument tells the handler which button it serves: false for Stop, true
                // for Share.
                Box(Modifier.pointerInput(Unit, StopOverlayPointerInputHandler(forShare, expanded, this@VoiceRecordingService, this@VoiceRecordingService, false))
                    .padding(12.dp)) { Text(stringResource(R.string.voice_stop), fontWeight = FontWeight.Bold) }
                Box(Modifier.pointerInput(Unit, StopOverlayPointerInputHandler(forShare, expanded, this@VoiceRecordingService, this@VoiceRecordingService, true))
                    .padding(12.dp)) { Text(stringResource(R.string.voice_share), fontWeight = FontWeight.Bold) }
            }
            if (expanded.value) {
                // StopVoiceServiceAction with classId 1 sends VOICE_STOP_EXECUTE.
                if (!forShare.value) TextButton(onClick = StopVoiceServiceAction(this@VoiceRecordingService, this@VoiceRecordingService, 1)) {
                    Text(stringResource(R.string.voice_execute))
                }
                // Button i stands for mode i as modePrompt counts modes: built-ins first, then
                // custom modes.
                voiceModeNames(prefs()).forEachIndexed { i, name ->
                    TextButton(onClick = IndexedItemAction(this@VoiceRecordingService, this@VoiceRecordingService, forShare, i)) { Text(name) }
                }
            }
        }
    }

    /** The command's status and reply; a typed or spoken follow-up; close. */
    @Composable
    private fun ExecuteOverlay(history: MutableList<Pair<String, String>>, processing: MutableState<Boolean>, done: MutableState<Boolean>,
                               status: MutableState<String>, result: MutableState<String>) {
        val prefs = prefs()
        val input = remember { mutableStateOf("") }
        val listening = remember { mutableStateOf(false) }
        // Remembered, so one handler and listening state serve the mic button across
        // recompositions.
        val mic = remember { AiDialogButtonActions(this, listening, this, history, processing, done, status, result, prefs) }
        Column(Modifier.background(Color.White).padding(12.dp).width(320.dp)) {
            Row {
                Text(stringResource(R.string.voice_execute), Modifier.weight(1f), fontWeight = FontWeight.Bold)
                TextButton(onClick = CloseExecuteOverlayAction(this@VoiceRecordingService, 0)) { Text("\u2715") }
            }
            history.filter { it.first == "user" }.lastOrNull()?.let { Text(it.second, fontWeight = FontWeight.Bold, maxLines = 3, overflow = TextOverflow.Ellipsis) }
            if (status.value.isNotEmpty()) Text(status.value)
            // a long reply scrolls in a bounded box, so the field and buttons stay on screen
            if (result.value.isNotEmpty()) Text(result.value, Modifier.heightIn(max = 200.dp).verticalScroll(rememberScrollState()))
            // Both send paths pick their variant from done when composed, so the choice changes
            // once a reply has finished.
            OutlinedTextField(input.value, { input.value = it }, singleLine = true,
                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Send),
                keyboardActions = KeyboardActions(onSend = ExecuteOverlayKeyboardSendAction(input, history, processing, done, status,
                    result, this@VoiceRecordingService, prefs, if (done.value) 0 else 1)))
            Row {
                // Mic and Send are disabled while a command runs.
                TextButton(onClick = { mic() }, enabled = !processing.value) {
                    Text(stringResource(if (listening.value) R.string.voice_listening else R.string.voice_speak))
                }
                TextButton(onClick = ExecuteOverlaySendAction(input, history, processing, done, status, result,
                    this@VoiceRecordingService, prefs, if (done.value) 1 else 2), enabled = !processing.value) { Text(stringResource(R.string.voice_send)) }
            }
        }
    }

    /** The voice modes: the built-in ones (string array), then the custom modes of the settings. */
    private fun voiceModeNames(prefs: SharedPreferences): List<String> =
        resources.getStringArray(R.array.voice_mode_names).toList() + customModes(prefs).map { it.first }

    /** A built-in mode's prompt as edited (ai_voice_prompt_<i>) or its default; a custom mode's prompt. */
    private fun modePrompt(prefs: SharedPreferences, index: Int): String =
        if (index < BUILTIN_VOICE_MODES) prefs.getString("ai_voice_prompt_$index", null) ?: resources.getStringArray(R.array.voice_mode_prompts)[index]
        else customModes(prefs).getOrNull(index - BUILTIN_VOICE_MODES)?.second.orEmpty()

    companion object {
        // Set true when recording starts and false on stop and in onDestroy; VoiceTileService is
        // told after each change.
        val isRecording = AtomicBoolean(false)

        /** A new command: the conversation starts over with [text]. */
        fun showExecuteOverlaySendMessage(history: List<*>, processing: MutableState<*>, done: MutableState<*>, status: MutableState<*>,
                                          result: MutableState<*>, service: VoiceRecordingService, prefs: SharedPreferences, text: String) {
            (history as MutableList<*>).clear()
            // Clearing first makes a new command start its own conversation.
            showTypeExecuteOverlaySendFollowUp(history, processing, done, status, result, service, prefs, text)
        }

        /** Adds [text] to the conversation and runs it (ExecuteCommandAction → executeCommand) on a thread. */
        @Suppress("UNCHECKED_CAST")
        fun showTypeExecuteOverlaySendFollowUp(history: List<*>, processing: MutableState<*>, done: MutableState<*>, status: MutableState<*>,
                                               result: MutableState<*>, service: VoiceRecordingService, prefs: SharedPreferences, text: String) {
            // Blank input is ignored: nothing is added and no request runs.
            if (text.isBlank()) return
            (history as MutableList<Pair<String, String>>).add("user" to text)
            (processing as MutableState<Boolean>).value = true
            (done as MutableState<Boolean>).value = false
            (status as MutableState<String>).value = "Thinking..."
            (result as MutableState<String>).value = ""
            // The states are set before the thread starts, so the overlay shows the thinking
            // status without an old reply while the blocking request runs.
            val run = ExecuteCommandAction(service, history, prefs, processing, done, status, result, 0)
            Thread { run() }.start()
        }

        // Custom modes are stored as a JSON array of objects with name and prompt. A blank or
        // missing preference counts as an empty array, a missing field reads as an empty string,
        // and malformed JSON throws.
        private fun customModes(prefs: SharedPreferences): List<Pair<String, String>> =
            JSONArray(prefs.getString("ai_voice_custom_modes", "[]").orEmpty().ifBlank { "[]" }).let { a ->
                (0 until a.length()).map { a.getJSONObject(it).let { o -> o.optString("name") to o.optString("prompt") } }
            }

        // ai_voice_model if set, else ai_model, else the built-in default.
        private fun voiceModel(prefs: SharedPreferences) =
            prefs.getString("ai_voice_model", "").orEmpty().ifEmpty { prefs.getString("ai_model", "gemini:gemini-2.5-flash").orEmpty() }
    }
}

/** A spoken command of the execute overlay (ExecuteOverlayRecognitionListener): a follow-up in its conversation. */
internal fun executeTransform(transcript: String, history: MutableList<Pair<String, String>>, processing: MutableState<Boolean>,
                              done: MutableState<Boolean>, status: MutableState<String>, result: MutableState<String>,
                              service: VoiceRecordingService, prefs: SharedPreferences) =
    ExecuteOverlayFollowUpAction(history, processing, done, status, result, service, prefs, 0)(transcript)
