/*
 * Supplies the no-argument callbacks behind AI dialog buttons, with classId choosing which one
 * runs. The five actions are: send a chat message, pick a model, run the chat with tools, start
 * speech input and save an MCP server. Each public constructor packs its arguments into the same
 * ten generic slots in its own order, and invoke casts them back for that variant. A constructor
 * and its invoke branch must therefore agree on the slot mapping. Results reach Compose state
 * either directly or through Handler posts, and the tool variant blocks on a latch for up to 60
 * seconds.
 */
package helium314.keyboard.latin.ai

import android.Manifest
import android.content.Intent
import android.content.SharedPreferences
import android.os.Build
import android.os.Handler
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer
import android.util.Log
import android.widget.EditText
import android.widget.Toast

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import helium314.keyboard.R
import helium314.keyboard.latin.LatinIME
import helium314.keyboard.latin.utils.showImePickerDialog
import helium314.keyboard.settings.AiActionsChunkUpdate

import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.UUID
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.regex.Pattern

import kotlin.jvm.internal.Ref

/**
 * The slots are untyped because their meaning changes with classId. Only preferences and state
 * have fixed types, and in variant 1, state holds a MutableIntState.
 */
class AiDialogButtonActions private constructor(
    // 0: send message, 1: pick model, 2: execute actions, 3: start voice input, 4: save MCP server
    val classId: Int,
    val target: Any?,
    val payload: Any?,
    val first: Any?,
    val state: MutableState<*>,
    val second: Any?,
    val third: Any?,
    val preferences: SharedPreferences,
    val fourth: Any?,
    val host: Any?
) : Function0<Any?> {

    /**
     * Variant 0 mapping: target is the edit text, payload the messages, fourth the handler and
     * host the ime. The four dialog states fill first, state, second and third in order.
     */
    constructor(
        editText: ImeEditText, messages: List<*>, hidden: MutableState<*>,
        busy: MutableState<*>, status: MutableState<*>, result: MutableState<*>, preferences: SharedPreferences,
        handler: Handler, ime: LatinIME
    ) : this(0, editText, messages, hidden, busy, status, result, preferences, handler, ime)

    /**
     * Variant 4 mapping: target is the server, or null for a new one. state through state6 fill
     * payload, first, state, second, third, fourth and host in order.
     */
    constructor(
        server: McpRegistry.McpServer?, preferences: SharedPreferences, state: MutableState<*>,
        state1: MutableState<*>, state2: MutableState<*>, state3: MutableState<*>, state4: MutableState<*>,
        state5: MutableState<*>, state6: MutableState<*>
    ) : this(4, server, state, state1, state2, state3, state4, preferences, state5, state6)

    /**
     * Variant 3 mapping: payload is the history, fourth the listening flag and host the overlay
     * service. The remaining states go to first, state, second and third.
     */
    constructor(
        service: VoiceRecordingService, listening: MutableState<*>, overlayService: VoiceRecordingService,
        history: List<*>, processing: MutableState<*>, done: MutableState<*>, status: MutableState<*>,
        result: MutableState<*>, preferences: SharedPreferences
    ) : this(3, service, history, processing, done, status, result, preferences, listening, overlayService)

    /**
     * Variant 2 mapping: the first state goes to target and the input field to third, matching the
     * casts in invoke.
     */
    constructor(
        messages: List<*>, preferences: SharedPreferences, handler: Handler, state: MutableState<*>,
        state1: MutableState<*>, state2: MutableState<*>, state3: MutableState<*>, ime: LatinIME,
        inputField: EditText
    ) : this(2, state, messages, state1, state2, state3, inputField, preferences, handler, ime)

    /**
     * Variant 1 mapping: modelsLoaded goes to payload, the selected index to state and the
     * selection state to fourth.
     */
    constructor(
        modelsLoaded: BooleanArray, ime: LatinIME, models: ArrayList<ModelItem>, selectedIndex: MutableIntState,
        indexHolder: IntArray, valueHolder: Array<String>, editText: ImeEditText,
        preferences: SharedPreferences, selectionState: MutableState<*>
    ) : this(1, editText, modelsLoaded, models, selectedIndex, indexHolder, valueHolder, preferences, selectionState, ime)

    @Suppress("UNCHECKED_CAST")
    override fun invoke(): Any? {
        when (classId) {
            0 -> {
                val editText = target as ImeEditText
                val messages = payload as MutableList<AiServiceSync.ChatMessage>
                val handler = fourth as Handler
                val ime = host as LatinIME
                // The text is trimmed before the blank check, so input of only spaces sends
                // nothing and leaves the field as it was.
                val message = editText.text.toString().trim()
                if (!message.isBlank()) {
                    // The field is cleared before the message is handed on, so it is already empty
                    // while the send runs.
                    editText.setText("")
                    SecureApiKeys.showAiActionsDialogSendMessage(messages, first as MutableState<*>, state,
                        second as MutableState<*>, third as MutableState<*>, preferences, handler, ime, editText, message)
                }
            }
            1 -> {
                val modelsLoaded = payload as BooleanArray
                val ime = host as LatinIME
                val models = first as ArrayList<ModelItem>
                val selectedIndex = state as MutableIntState
                val indexHolder = second as IntArray
                val valueHolder = third as Array<String>
                val editText = target as ImeEditText
                val selectionState = fourth as MutableState<*>
                // modelsLoaded[0] is a shared flag. Until it is set, a toast is shown instead of
                // the picker.
                if (!modelsLoaded[0]) {
                    Toast.makeText(ime, ime.getString(R.string.ai_loading_models), Toast.LENGTH_SHORT).show()
                } else {
                    // The names come from a copy that is also given to the choice handler. This
                    // keeps the displayed list and the handler's list the same even if models is
                    // modified while the dialog is open.
                    val snapshot = models.toList()
                    val names = snapshot.map { it.displayName }.toTypedArray()
                    val title = ime.getString(R.string.ai_choose_model)
                    showImePickerDialog(ime, title, names, selectedIndex.intValue,
                        McpModelChoiceHandler(snapshot, models, indexHolder, valueHolder, editText,
                            ime, preferences, selectedIndex, selectionState))
                }
            }
            2 -> {
                val messages = payload as MutableList<AiServiceSync.ChatMessage>
                val handler = fourth as Handler
                val firstState = target as MutableState<String>
                val secondState = first as MutableState<String>
                val thirdState = state as MutableState<Boolean>
                val fourthState = second as MutableState<Boolean>
                val ime = host as LatinIME
                val inputField = third as EditText
                try {
                    // This call sits inside the try, so any exception from it goes to the same
                    // error post as a failed request.
                    AiServiceSync.checkCloudFallback(preferences)
                    val mcpModel = preferences.getString("ai_mcp_model", "") ?: ""
                    // An empty or missing ai_mcp_model falls back to ai_model, and a null ai_model
                    // falls back to the gemini default.
                    val model = if (mcpModel.isNotEmpty()) mcpModel
                        else preferences.getString("ai_model", "gemini:gemini-2.5-flash") ?: "gemini:gemini-2.5-flash"
                    val zone = TimeZone.getDefault()
                    val now = Date()
                    val calendar = Calendar.getInstance(zone)
                    // The English locale keeps day names fixed regardless of device language,
                    // matching the English hint text. Both formats get the default zone, so their
                    // output agrees with the calendar.
                    val locale = Locale.ENGLISH
                    val dateFormat: DateFormat = SimpleDateFormat("yyyy-MM-dd", locale)
                    dateFormat.timeZone = zone
                    val dayFormat: DateFormat = SimpleDateFormat("EEEE", locale)
                    dayFormat.timeZone = zone
                    val today = dateFormat.format(now)
                    val todayName = dayFormat.format(now)
                    calendar.time = now
                    // The calendar moves forward one day per add: after the first it holds
                    // tomorrow, after the second the day after. Example: on a Friday, the hint
                    // lists Friday as today, Saturday as tomorrow and Sunday's date as the day
                    // after.
                    calendar.add(Calendar.DAY_OF_YEAR, 1)
                    val tomorrow = dateFormat.format(calendar.time)
                    val tomorrowName = dayFormat.format(calendar.time)
                    calendar.add(Calendar.DAY_OF_YEAR, 1)
                    val dateHint = "CRITICAL DATE REFERENCE \u2014 do NOT call get_datetime, use these pre-resolved dates:\n\u2022 today = " +
                            todayName + " " + today + "\n\u2022 tomorrow = " + tomorrowName + " " + tomorrow +
                            "\n\u2022 day after tomorrow = " + dateFormat.format(calendar.time) +
                            "\nWhen the user says 'morgen' or 'tomorrow', pass start='" + tomorrow +
                            "' to the calendar tool. NEVER pass '" + today + "' for tomorrow."
                    // The reply sits in a Ref so both callbacks can write it, and they share this
                    // holder and the latch. It starts as an empty string so later reads never see
                    // null.
                    val reply = Ref.ObjectRef<String>()
                    reply.element = ""
                    val latch = CountDownLatch(1)
                    AiServiceSync.chatCompletionWithTools(messages.toList(), model, preferences,
                        AiActionsChunkUpdate(handler, firstState, secondState, 22),
                        LatchedReplyCallback(reply, latch, 0),
                        LatchedReplyCallback(reply, latch, 1), null, dateHint)
                    // This blocks the calling thread for up to 60 seconds. The await result is not
                    // checked, so after a timeout the code goes on with whatever the reply holds
                    // at that moment.
                    latch.await(60L, TimeUnit.SECONDS)
                    // strip tool call markers from the reply
                    val pattern = Pattern.compile("\u27e6TOOL_[a-f0-9]+\u27e7.*?\u27e6/TOOL_[a-f0-9]+\u27e7", Pattern.DOTALL)
                    // Lazy DOTALL matching removes each marker pair on its own, even across
                    // newlines. For example, "Done ⟦TOOL_a1⟧x\ny⟦/TOOL_a1⟧" becomes "Done". The
                    // hex ids of the opening and closing markers are not required to match.
                    val cleaned = pattern.matcher(reply.element).replaceAll("").trim()
                    // An empty cleaned reply is not added to the history, but it is still posted
                    // to the result task below.
                    if (cleaned.isNotEmpty()) {
                        messages.add(AiServiceSync.ChatMessage("assistant", cleaned))
                    }
                    // UI updates go through the handler. The result task gets the cleaned text
                    // with code 0 here, or the exception with code 2 in the catch.
                    handler.post(AiDialogResultTask(secondState, firstState, cleaned, thirdState,
                        fourthState, ime, inputField, 0))
                } catch (e: Exception) {
                    Log.e("AiActions", "Execute failed", e)
                    handler.post(AiDialogResultTask(secondState, firstState, e, thirdState,
                        fourthState, ime, inputField, 2))
                }
            }
            3 -> {
                val service = target as VoiceRecordingService
                val listening = fourth as MutableState<Boolean>
                val overlayService = host as VoiceRecordingService
                val history = payload as MutableList<Pair<String, String>>
                // Nothing happens while already listening, so repeated taps never create a second
                // recognizer.
                if (!listening.value) {
                    if (!SpeechRecognizer.isRecognitionAvailable(service)) {
                        Toast.makeText(service, "Speech not available", Toast.LENGTH_SHORT).show()
                    } else if (Build.VERSION.SDK_INT >= 23 && service.checkSelfPermission(Manifest.permission.RECORD_AUDIO) != 0) {
                        service.openAppSettings()
                    } else {
                        val recognizer = SpeechRecognizer.createSpeechRecognizer(service)
                        // The listener receives the recognizer itself together with the history,
                        // state flags, texts and preferences, so the recognition results are
                        // handled there.
                        recognizer.setRecognitionListener(ExecuteOverlayRecognitionListener(overlayService, listening,
                            recognizer, history, first as MutableState<Boolean>, state as MutableState<Boolean>, second as MutableState<String>,
                            third as MutableState<String>, preferences, service))
                        val intent = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
                        // This asks for free-form recognition with at most one result.
                        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
                        intent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 1)
                        recognizer.startListening(intent)
                    }
                }
            }
            else -> {
                val server = target as McpRegistry.McpServer?
                val nameState = payload as MutableState<String>
                val urlState = first as MutableState<String>
                val tokenState = state as MutableState<String>
                val transportState = second as MutableState<String>
                val refreshCounter = third as MutableState<Any?>
                val showEditor = fourth as MutableState<Boolean>
                val editingServer = host as MutableState<Any?>
                // Both name and URL must be non-blank after trimming. Otherwise the click changes
                // nothing and the editor stays open.
                if (!nameState.value.isBlank() && !urlState.value.isBlank()) {
                    if (server != null) {
                        // copy keeps the id and any other fields of the edited server, replacing
                        // only name, URL, token and transport. Transport is stored untrimmed.
                        val updated = server.copy(
                            name = nameState.value.trim(),
                            url = urlState.value.trim(),
                            token = tokenState.value.trim(),
                            transport = transportState.value
                        )
                        val servers = McpRegistry.listAllServers(preferences)
                        // The whole list is written back with the entry of the same id replaced.
                        // If no id matches, the list is saved unchanged.
                        McpRegistry.saveAll(preferences, servers.map { if (it.id == updated.id) updated else it })
                        McpRegistry.invalidateCache()
                    } else {
                        val name = nameState.value.trim()
                        val url = urlState.value.trim()
                        val token = tokenState.value.trim()
                        val transport = transportState.value
                        // Example id: "mcp_" followed by the first eight characters of a random
                        // UUID, such as mcp_3f2a9c1b.
                        val id = "mcp_" + UUID.randomUUID().toString().take(8)
                        val created = McpRegistry.McpServer(id, name, url, token, true, transport)
                        McpRegistry.saveAll(preferences, McpRegistry.listAllServers(preferences) + created)
                        McpRegistry.invalidateCache()
                    }
                    // The counter goes up by one, for example from 4 to 5, so anything observing
                    // this state sees a change after each save.
                    refreshCounter.value = (refreshCounter.value as Number).toInt() + 1
                    showEditor.value = false
                    // The editor closes and the edited server is cleared only after a save, since
                    // invalid input returns earlier.
                    editingServer.value = null
                }
            }
        }
        return Unit
    }
}
