/*
 * Brings together the keyboard's AI support. API keys live in their own private preferences file.
 * The model lists last fetched from the Ollama and OpenAI-compatible servers are cached in the
 * settings together with their URL. The object also builds and lays out the keyboard's AI dialogs:
 * actions, clipboard, instruction, slot and voice mode. Each show method joins presets, keyed
 * cloud models and both caches into one list, looks up the saved model's index, may refresh the
 * server lists on a thread, and shows its content through showImeDialog. One-element arrays act as
 * shared boxes between the content, the picker action and the loader thread.
 */
package helium314.keyboard.latin.ai

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import androidx.compose.material.icons.filled.Clear
import androidx.core.content.edit
import org.json.JSONArray
import org.json.JSONObject
import android.app.AlertDialog
import android.content.ClipboardManager
import android.os.Handler
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer
import android.widget.EditText
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.currentComposer
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import helium314.keyboard.R
import helium314.keyboard.compat.androidx.compose.runtime.invokeComposable
import helium314.keyboard.latin.LatinIME
import helium314.keyboard.latin.utils.ToolbarKey
import helium314.keyboard.latin.utils.prefs
import helium314.keyboard.latin.utils.showImeDialog
import helium314.keyboard.latin.utils.showImePickerDialog
import kotlin.jvm.internal.Ref

/**
 * API keys live in their own private preferences file, apart from the settings; the model lists last
 * fetched from the Ollama and OpenAI-compatible servers are cached in the settings, with their URL.
 */
object SecureApiKeys {
    /**
     * parseIntent reads these extra names. A launch without EXTRA_CHAT_ID is not treated as a
     * reminder launch.
     */
    const val EXTRA_CHAT_ID = "chat_id"
    const val EXTRA_REMINDER_ID = "reminder_id"
    const val EXTRA_REMINDER_DETAIL = "reminder_detail"

    /** Runs a pending AI call once its key is set up (the clipboard flow stores it here). */
    var action: (() -> Unit)? = null

    /**
     * Looked up on every call through AiServiceSync.appContext, so that context must be set before
     * any key is read or written.
     */
    private fun keyStore(): SharedPreferences =
        AiServiceSync.appContext.getSharedPreferences("secure_api_keys", Context.MODE_PRIVATE)

    /** The temperature panel's reset button label. */
    @JvmField val temperatureResetLabel: Function3<androidx.compose.foundation.layout.RowScope, androidx.compose.runtime.Composer, Int, Unit> =
        { _, composer, _ -> helium314.keyboard.compat.androidx.compose.runtime.invokeComposable(composer) { androidx.compose.material3.Text("Reset") } }

    /** The chat search's clear button icon. */
    @JvmField val clearSearchIcon: Function2<androidx.compose.runtime.Composer, Int, Unit> = { composer, _ ->
        helium314.keyboard.compat.androidx.compose.runtime.invokeComposable(composer) {
            // The content description gives screen readers a label for the icon-only button.
            androidx.compose.material3.Icon(androidx.compose.material.icons.Icons.Filled.Clear, contentDescription = "Clear search")
        }
    }

    /** The model menu's entry when no model is listed. */
    @JvmField val noModelsItemText: Function2<androidx.compose.runtime.Composer, Int, Unit> =
        { composer, _ -> helium314.keyboard.compat.androidx.compose.runtime.invokeComposable(composer) { androidx.compose.material3.Text("No models, open the AI settings") } }

    /** The stored key, "" when none is set. */
    fun getKey(name: String): String = keyStore().getString(name, "").orEmpty()

    /** Stores a key; a blank value removes it. */
    fun setKey(name: String, value: String) = keyStore().edit {
        // The value is trimmed before storing, so " abc " is kept as "abc". A value of only spaces
        // removes the entry, after which getKey returns "".
        if (value.isBlank()) remove(name) else putString(name, value.trim())
    }

    /**
     * Replaces the whole cache entry, so only the list fetched from the last URL is kept.
     */
    fun writeOllamaCache(prefs: SharedPreferences, url: String, models: List<ModelItem>) =
        writeCache(prefs, "ai_ollama_models_cache", url, models)

    /** The cached Ollama models when they were fetched from one of the given URLs. */
    fun readOllamaCache(prefs: SharedPreferences, vararg urls: String): List<ModelItem>? =
        readCache(prefs, "ai_ollama_models_cache", urls)

    /**
     * Kept under its own preference key, separate from the Ollama cache and in the same format.
     */
    fun writeOpenAiCompatCache(prefs: SharedPreferences, url: String, models: List<ModelItem>) =
        writeCache(prefs, "ai_openai_compat_models_cache", url, models)

    /**
     * Returns null when nothing is cached, when the entry can't be parsed, or when its URL is not
     * one of urls.
     */
    fun readOpenAiCompatCache(prefs: SharedPreferences, vararg urls: String): List<ModelItem>? =
        readCache(prefs, "ai_openai_compat_models_cache", urls)

    /**
     * A null URL filter returns the cache whichever server wrote it. A missing or unreadable entry
     * becomes an empty list.
     */
    fun cachedOllamaModels(prefs: SharedPreferences): List<ModelItem> = readCache(prefs, "ai_ollama_models_cache", null).orEmpty()

    /**
     * Same as cachedOllamaModels, but reads the OpenAI-compatible cache.
     */
    fun cachedOpenAiCompatibleModels(prefs: SharedPreferences): List<ModelItem> =
        readCache(prefs, "ai_openai_compat_models_cache", null).orEmpty()

    /** The cloud presets of the AI settings (ai_cloud_presets: {name, model, prompt}) as picker items with their prompt. */
    fun loadCloudPresets(prefs: SharedPreferences): ArrayList<ModelItem> {
        // Missing or malformed JSON gives an empty list instead of throwing.
        val array = try { JSONArray(prefs.getString("ai_cloud_presets", "[]")) } catch (e: Exception) { JSONArray() }
        return (0 until array.length()).mapTo(ArrayList()) {
            // Every entry is flagged as a preset (the last argument true), and missing fields read
            // as "".
            array.getJSONObject(it).run { ModelItem(optString("name"), optString("model"), optString("prompt"), true) }
        }
    }

    /** A reminder notification opens the conversation with the chat id (and reminder) as extras. */
    fun parseIntent(intent: Intent?): LaunchIntent {
        // A null intent, or one without a chat id, gives None. The reminder id and detail may each
        // be null.
        val chatId = intent?.getStringExtra(EXTRA_CHAT_ID) ?: return LaunchIntent.None
        return LaunchIntent.Reminder(chatId, intent.getStringExtra(EXTRA_REMINDER_ID), intent.getStringExtra(EXTRA_REMINDER_DETAIL))
    }

    /** The cloud models (CLOUD_MODELS) of the providers whose keys are set ("openai-cloud:" models under openai_api_key). */
    fun loadCloudModels(prefs: SharedPreferences): ArrayList<ModelItem> = AiServiceSync.CLOUD_MODELS
        .filter { getKey(it.second.substringBefore(":").removeSuffix("-cloud") + "_api_key").isNotBlank() }
        .mapTo(ArrayList()) { ModelItem(it.first, it.second) }

    /**
     * Stores {url, models: [{name, value, prompt, preset}]} as a single string, the layout
     * readCache parses.
     */
    private fun writeCache(prefs: SharedPreferences, prefKey: String, url: String, models: List<ModelItem>) {
        val array = JSONArray()
        for (m in models) array.put(JSONObject().put("name", m.displayName).put("value", m.modelValue)
            .put("prompt", m.customPrompt).put("preset", m.isCustomPreset))
        // The KTX edit applies by default, so the write is asynchronous.
        prefs.edit { putString(prefKey, JSONObject().put("url", url).put("models", array).toString()) }
    }

    private fun readCache(prefs: SharedPreferences, prefKey: String, urls: Array<out String>?): List<ModelItem>? {
        // A missing key and unparsable JSON both return null, so callers cannot tell them apart
        // from an empty cache.
        val o = try { JSONObject(prefs.getString(prefKey, null) ?: return null) } catch (e: Exception) { return null }
        // A cache stored for one URL is rejected when a different URL is asked for. Null urls skip
        // this check.
        if (urls != null && o.optString("url") !in urls) return null
        val array = o.optJSONArray("models") ?: return null
        return (0 until array.length()).map {
            val m = array.getJSONObject(it)
            // Missing strings read as "" and a missing preset flag reads as false.
            ModelItem(m.optString("name"), m.optString("value"), m.optString("prompt"), m.optBoolean("preset"))
        }
    }

    // --- the keyboard's AI dialogs ---

    /** The models of the OpenAI-compatible server ("id (custom)", "openai:id"); the cached list when it can't be reached. */
    fun fetchOpenAiCompatModelsForPrefs(prefs: SharedPreferences): List<ModelItem> {
        // Trailing slashes are dropped, so a URL with and without a final "/" hits the same cache.
        // An empty setting means no server, and then not even the cache is used.
        val url = prefs.getString("openai_compat_url", "").orEmpty().trimEnd('/')
        if (url.isEmpty()) return emptyList()
        return try {
            // Server ids become "id (custom)" with the value "openai:id". A successful fetch
            // overwrites the cache.
            AiServiceSync.fetchOpenAiCompatibleModels(url, getKey("openai_compat_api_key")).map { ModelItem("$it (custom)", "openai:$it") }
                .also { writeOpenAiCompatCache(prefs, url, it) }
        } catch (e: Exception) {
            // On any failure, the cached list is returned without checking its URL against the
            // current setting.
            cachedOpenAiCompatibleModels(prefs)
        }
    }

    /**
     * The order fixes the indices: presets, then keyed cloud models, then the Ollama cache, then
     * the OpenAI-compatible cache. A lookup by modelValue takes the first match, so a preset whose
     * model equals a listed model's value wins.
     */
    private fun knownModels(prefs: SharedPreferences) =
        ArrayList(loadCloudPresets(prefs) + loadCloudModels(prefs) + cachedOllamaModels(prefs) + cachedOpenAiCompatibleModels(prefs))

    /** The AndroidView factory of a dialog field (DialogFieldFactory hands back the field). */
    @Suppress("UNCHECKED_CAST")
    private fun fieldFactory(editText: ImeEditText) = DialogFieldFactory(0, editText) as (Context) -> ImeEditText

    /**
     * Each field gets its own touch listener with two fresh float refs.
     */
    private fun dialogField(ime: LatinIME) = ImeEditText(ime).apply {
        setOnTouchListener(DialogTextTouchListener(Ref.FloatRef(), Ref.FloatRef(), ime))
    }

    // --- AI Actions: an instruction that the model runs with tools, then follow-up replies ---

    fun showAiActionsDialog(ime: LatinIME) {
        val input = dialogField(ime)
        // Filled only after showImeDialog returns, so the content can reach its own dialog later,
        // when it is used.
        val dialogRef = Ref.ObjectRef<AlertDialog>()
        val content = AiDialogComponentsContent(mutableStateOf(""), mutableStateOf(""), mutableStateOf(false), mutableStateOf(false),
            mutableStateOf(false), ArrayList<AiServiceSync.ChatMessage>(), input, dialogRef, ime.prefs(), ime.mHandler, ime,
            dialogField(ime), "", Ref.ObjectRef<Any?>())
        // Dismissing the dialog runs ClearDialogEditTextAction with 0; the instruction field is
        // registered with the keyboard only after the dialog exists.
        dialogRef.element = showImeDialog(ime, onDismiss = ClearDialogEditTextAction(ime, 0)) { content() }
        ime.setDialogEditText(input)
    }

    /** Adds the user's message and runs the conversation on a thread; hidden is true while it runs, busy once a reply may follow. */
    fun showAiActionsDialogSendMessage(messages: List<*>, hidden: MutableState<*>, busy: MutableState<*>, status: MutableState<*>,
                                       result: MutableState<*>, prefs: SharedPreferences, handler: Handler, ime: LatinIME,
                                       replyEditText: EditText, text: String) {
        @Suppress("UNCHECKED_CAST")
        (messages as MutableList<AiServiceSync.ChatMessage>).add(AiServiceSync.ChatMessage("user", text))
        @Suppress("UNCHECKED_CAST")
        (hidden as MutableState<Boolean>).value = true
        @Suppress("UNCHECKED_CAST")
        (status as MutableState<String>).value = "Thinking..."
        // The run happens off the calling thread; it receives the handler, the states to update
        // and the reply field.
        Thread { AiDialogButtonActions(messages, prefs, handler, result, status, busy, hidden, ime, replyEditText).invoke() }.start()
    }

    /**
     * Starts or stops speech input; the transcript goes to [onText]. Android's recognizer (VoiceRecognitionListener) or,
     * when ai_voice_engine is "whisper", the microphone: the second tap uploads it (AiDialogComponentsActions).
     */
    fun showAiActionsDialogToggleVoice(prompt: String, recognizerRef: Ref.ObjectRef<*>, listening: MutableState<*>, handler: Handler,
                                       ime: LatinIME, status: MutableState<*>, prefs: SharedPreferences, onText: (String) -> Unit) {
        @Suppress("UNCHECKED_CAST") val isListening = listening as MutableState<Boolean>
        @Suppress("UNCHECKED_CAST") val ref = recognizerRef as Ref.ObjectRef<Any?>
        // The ref is cleared first. Stopping a Whisper recording or a listening recognizer leaves
        // it empty, and starting a session puts the new engine into it.
        val running = ref.element
        ref.element = null
        // A second tap during a Whisper recording stops listening, updates the status and uploads
        // that recording on a new thread.
        if (running is WhisperRecorder) {
            isListening.value = false
            TranscriptionStatusUpdate(status, 0).run()
            val transcribe = AiDialogComponentsActions(running, handler, prefs, status, ime, onText)
            Thread { transcribe() }.start()
            return
        }
        // Only a recognizer that is still listening is stopped and destroyed here. Otherwise the
        // code goes on to start a new session.
        if (running is SpeechRecognizer && isListening.value) { running.stopListening(); running.destroy(); isListening.value = false; return }
        // Only the exact value "whisper" uses the recorder; anything else, including unset, uses
        // Android's recognizer.
        if (prefs.getString("ai_voice_engine", "") == "whisper") {
            ref.element = WhisperRecorder(ime).also { it.start() }
            isListening.value = true
            return
        }
        val recognizer = SpeechRecognizer.createSpeechRecognizer(ime)
        ref.element = recognizer
        // The listener is attached and the flag set before startListening, so any result that
        // arrives finds them in place.
        recognizer.setRecognitionListener(VoiceRecognitionListener(handler, isListening, recognizer, onText, ime, 0))
        isListening.value = true
        recognizer.startListening(Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH).putExtra(RecognizerIntent.EXTRA_PROMPT, prompt))
    }

    /** Counts the model loads that have finished; the dialogs' model rows read the loader's index again on each. */
    private val modelLoads = mutableIntStateOf(0)

    /** Runs a dialog's model loader on a thread; its merge is posted to the keyboard's handler, the count after it. */
    private fun loadModels(ime: LatinIME, loader: Runnable) =
        Thread { loader.run(); ime.mHandler.post { modelLoads.intValue++ } }.start()

    /** The row's model name by the index that the picker ([selected] with it) and the loader set; else "..." while [pending], or [none]. */
    private fun chosenModel(models: List<ModelItem>, indexHolder: IntArray, selected: MutableIntState, pending: Boolean, none: String) =
        models.getOrNull(indexHolder[0].also { selected.intValue; modelLoads.intValue })?.displayName ?: if (pending) "..." else none

    // --- AI on the selected or copied text ---

    fun showAiClipboardDialog(ime: LatinIME) {
        // Clears any earlier stream so the panel opens without old text or errors.
        AiStreamBridge.reset()
        val prefs = ime.prefs()
        // Selected text wins over the clipboard. An empty selection counts as none, and then the
        // clipboard's first item is used, or "" when there is none.
        val selected = ime.currentInputConnection?.getSelectedText(0)?.toString()?.ifEmpty { null }
        val text = selected ?: (ime.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip
            ?.takeIf { it.itemCount > 0 }?.getItemAt(0)?.coerceToText(ime)?.toString().orEmpty()
        // ai_instruction_model overrides ai_model. When both are unset, the built-in default
        // applies.
        val model = prefs.getString("ai_instruction_model", "").orEmpty().ifEmpty { prefs.getString("ai_model", "gemini:gemini-2.5-flash").orEmpty() }
        val models = knownModels(prefs)
        // -1 when the saved model is not in the known lists. The array is shared with the loader
        // and the content, so a later index written into it is what the model row reads.
        val index = IntArray(1) { models.indexOfFirst { it.modelValue == model } }
        val instruction = dialogField(ime).apply { setText(prefs.getString("ai_instruction", "")) }
        // These one-element arrays are mutable boxes shared by the loader, the content and the
        // actions.
        val loaded = BooleanArray(1)
        val dialogs = arrayOfNulls<AlertDialog>(1)
        val value = arrayOf(model)
        // The server lists are loaded again in the background on each open, and modelLoads is
        // bumped afterwards so the row recomposes.
        loadModels(ime, AiDialogBackgroundTask(prefs, ime, loaded, BooleanArray(1), models, value, index, model))
        val content = AiClipboardOrInstructionContent(ime, prefs, text, models, Ref.IntRef().apply { element = index[0] },
            instruction, loaded, BooleanArray(1) { selected != null }, index, value, dialogs)
        // The slot is filled after the dialog exists, so the content can read dialogs[0] only
        // later.
        dialogs[0] = showImeDialog(ime, onDismiss = ClearDialogEditTextAction(ime, 1)) { content(currentComposer, 0) }
        ime.setDialogEditText(instruction)
    }

    /**
     * The clipboard dialog: the text, the model row, the instruction, the streamed answer and
     * Cancel/Close, Run (streams the answer) and Insert (runs the instruction and inserts the reply).
     */
    fun AiClipboardContent(ime: LatinIME, prefs: SharedPreferences, clipText: String, models: ArrayList<ModelItem>, modelIndex: Int,
                           editText: ImeEditText, modelsLoaded: BooleanArray, selection: BooleanArray, indexHolder: IntArray,
                           valueHolder: Array<String>, onDismiss: Function0<*>, composer: Composer, changed: Int) = invokeComposable(composer) {
        // Set once from modelIndex; remember keeps the value across recompositions.
        val selectedIndex = remember { mutableIntStateOf(modelIndex) }
        val isCustom = remember { mutableStateOf(false) }
        val running = remember { mutableStateOf(false) }
        val stream = AiStreamBridge.state.collectAsState().value
        val streamed = AiStreamBridge.text.collectAsState().value
        // busy covers both a blocking Insert call (running) and a streamed Run. Either one
        // disables Run and Insert and turns the first button into Cancel.
        val busy = running.value || stream == AiStreamBridge.State.STREAMING
        Column(Modifier.padding(16.dp)) {
            Text(stringResource(R.string.ai_clipboard_title), fontWeight = FontWeight.Bold)
            Text(clipText, maxLines = 3)
            // pending is true here, so an index that hasn't resolved yet shows "..." instead of an
            // empty label.
            ModelPickerRow(chosenModel(models, indexHolder, selectedIndex, true, ""), !busy,
                ShowModelPickerAction(modelsLoaded, ime, models, indexHolder, valueHolder, editText, selectedIndex, isCustom))
            // The classic EditText is hosted in Compose and grows from 48 dp to 120 dp tall.
            AndroidView(factory = fieldFactory(editText), modifier = Modifier.fillMaxWidth().heightIn(48.dp, 120.dp))
            // An error replaces the streamed text. Nothing is shown before the first chunk
            // arrives.
            if (stream == AiStreamBridge.State.ERROR) Text(AiStreamBridge.errorMessage.orEmpty())
            else if (streamed.isNotEmpty()) Text(streamed)
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
                // When idle, the button closes the dialog. When busy, it cancels only if the
                // registry held a run for the clipboard key, and then it resets the stream, the
                // running flag and the key's processing state.
                TextButton(onClick = {
                    if (!busy) onDismiss()
                    else if (AiCancelRegistry.cancel(ToolbarKey.AI_CLIPBOARD)) {
                        AiStreamBridge.cancel(); running.value = false; ime.setAiProcessingForKey(false, ToolbarKey.AI_CLIPBOARD)
                    }
                }, content = CancelOrCloseLabel(busy) as @Composable RowScope.() -> Unit)
                // Run and Insert share StartAiCallAction. They differ in the last argument and in
                // the done callback: a no-op for Run, onDismiss for Insert.
                TextButton(onClick = StartAiCallAction(editText, ime, models, clipText, {}, valueHolder, prefs, running, 1), enabled = !busy) {
                    Text(stringResource(R.string.process_text_run))
                }
                // The Insert label depends on whether the text came from a selection.
                @Suppress("UNCHECKED_CAST")
                Button(onClick = StartAiCallAction(editText, ime, models, clipText, onDismiss as () -> Unit, valueHolder, prefs, running, 0),
                    enabled = !busy, content = InsertLabel(null, null, selection[0]) as @Composable RowScope.() -> Unit)
            }
        }
    }

    /** Runs the instruction on [text]: streamed into the panel, or (insert) blocking, its reply inserted into the editor. */
    fun startClipboardAiCall(editText: ImeEditText, ime: LatinIME, models: ArrayList<ModelItem>, text: String, onDone: () -> Unit,
                             modelHolder: Array<String>, prefs: SharedPreferences, running: MutableState<Boolean>, stream: Boolean) {
        val model = modelHolder[0]
        // A preset matches only when its value equals the model and it carries the preset flag.
        // Its prompt then replaces the field's text.
        val preset = models.firstOrNull { it.modelValue == model && it.isCustomPreset }
        val instruction = preset?.customPrompt ?: editText.text.toString()
        // The streaming path returns at once; AiClipboardStartAiCall carries on from there.
        if (stream) { AiClipboardStartAiCall(ime, text, model, instruction, prefs).invoke(); return }
        // running is set before the thread starts, so the buttons disable at once. The task takes
        // a new handle for the clipboard key, the same key Cancel above cancels.
        running.value = true
        Thread(AiDialogBackgroundTask(instruction, text, model, prefs, AiCancelRegistry.start(ToolbarKey.AI_CLIPBOARD), ime, onDone, running)).start()
    }

    // --- the instruction setup of the clipboard dialog ---

    fun showAiInstructionDialog(ime: LatinIME) {
        val prefs = ime.prefs()
        // Unlike the clipboard dialog, there is no fallback to ai_model. An unset instruction
        // model stays "" and shows as none.
        val model = prefs.getString("ai_instruction_model", "").orEmpty()
        val models = knownModels(prefs)
        val index = IntArray(1) { models.indexOfFirst { it.modelValue == model } }
        val prompt = dialogField(ime).apply { setText(prefs.getString("ai_instruction", "")) }
        val loaded = BooleanArray(1)
        val dialogs = arrayOfNulls<AlertDialog>(1)
        val value = arrayOf(model)
        val filter = prefs.getString("ai_model_filter", "both").orEmpty()
        // With the filter set to "cloud", no server list is fetched and the list counts as loaded
        // at once. Any other value, "both" by default, fetches in the background.
        if (filter == "cloud") loaded[0] = true
        else loadModels(ime, FetchModelListsTask(filter, prefs, ime, models, value, index, prompt, loaded, BooleanArray(1), model))
        val content = AiClipboardOrInstructionContent(ime, prefs, models, Ref.IntRef().apply { element = index[0] }, prompt,
            loaded, BooleanArray(1), index, value, model, dialogs)
        dialogs[0] = showImeDialog(ime, onDismiss = ClearDialogEditTextAction(ime, 2)) { content(currentComposer, 0) }
        // The prompt field is registered with the keyboard after the dialog is shown.
        ime.setDialogEditText(prompt)
    }

    fun AiInstructionContent(ime: LatinIME, prefs: SharedPreferences, models: ArrayList<ModelItem>, modelIndex: Int, editText: ImeEditText,
                             modelsLoaded: BooleanArray, requestRunning: BooleanArray, indexHolder: IntArray, valueHolder: Array<String>,
                             remotePending: Boolean, onSave: Function0<*>, onDismiss: Function0<*>, composer: Composer, changed: Int) =
        invokeComposable(composer) {
            // Seeded once from modelIndex and kept across recompositions.
            val selectedIndex = remember { mutableIntStateOf(modelIndex) }
            val isCustom = remember { mutableStateOf(false) }
            val generating = remember { mutableStateOf(false) }
            Column(Modifier.padding(16.dp)) {
                Text(stringResource(R.string.ai_instruction_title), fontWeight = FontWeight.Bold)
                // "..." shows only while a server load is pending and not yet finished. Otherwise
                // an index without a match shows the none label.
                ModelPickerRow(chosenModel(models, indexHolder, selectedIndex, remotePending && !modelsLoaded[0], stringResource(R.string.ai_slot_none)), true,
                    ShowModelPickerAction(modelsLoaded, ime, models, selectedIndex, indexHolder, valueHolder, editText, isCustom))
                AndroidView(factory = fieldFactory(editText), modifier = Modifier.fillMaxWidth().heightIn(48.dp, 120.dp))
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
                    // the typed text is the description of the system prompt to generate into the field
                    TextButton(onClick = AiDialogComponentsActions(editText, modelsLoaded, ime, models, generating, prefs, 0), enabled = !generating.value) {
                        Text(stringResource(R.string.ai_prompt_generate))
                    }
                    TextButton(onClick = { onDismiss() }, content = CancelOrCloseLabel(false) as @Composable RowScope.() -> Unit)
                    // Save and Cancel only call back to the dialog's owner; nothing is written to
                    // the preferences here.
                    Button(onClick = { onSave() }) { Text(stringResource(R.string.ai_save)) }
                }
            }
        }

    // --- an AI slot: a model and a prompt kept under the slot's keys ---

    fun showAiSlotDialog(ime: LatinIME, slot: Int) {
        val prefs = ime.prefs()
        // Slot 2 gives the keys ai_slot_2_model, ai_slot_2_label and ai_slot_2_prompt.
        val (modelKey, labelKey, promptKey) = listOf("model", "label", "prompt").map { "ai_slot_${slot}_$it" }
        val model = prefs.getString(modelKey, "").orEmpty()
        val models = knownModels(prefs)
        val index = IntArray(1) { models.indexOfFirst { it.modelValue == model } }
        val prompt = dialogField(ime).apply { setText(prefs.getString(promptKey, "")) }
        val loaded = BooleanArray(1)
        val dialogs = arrayOfNulls<AlertDialog>(1)
        // Typed as nullable for the content, but handed to the loader through requireNoNulls,
        // which returns this same array, so both see the same box.
        val value = arrayOf<String?>(model)
        val filter = prefs.getString("ai_model_filter", "both").orEmpty()
        if (filter == "cloud") loaded[0] = true
        else loadModels(ime, FetchModelListsTask(filter, prefs, ime, models, value.requireNoNulls(), index, prompt, loaded, BooleanArray(1), model))
        // index[0] is passed twice, once as the model index and once as the starting selection.
        val content = AiSlotDialogContent(ime, prefs, slot, models, index[0], Ref.IntRef().apply { element = index[0] }, prompt, loaded,
            BooleanArray(1), index, value, model, modelKey, promptKey, labelKey, dialogs)
        dialogs[0] = showImeDialog(ime, onDismiss = ClearDialogEditTextAction(ime, 2)) { content(currentComposer, 0) }
        ime.setDialogEditText(prompt)
    }

    @Suppress("UNCHECKED_CAST")
    fun AiSlotContent(ime: LatinIME, prefs: SharedPreferences, slot: Int, models: ArrayList<*>, modelIndex: Int, selectedIndex: Int, editText: ImeEditText,
                      modelsLoaded: BooleanArray, requestRunning: BooleanArray, indexHolder: IntArray, valueHolder: Array<out String?>,
                      remotePending: Boolean, modelKey: String, promptKey: String, onSave: Function0<*>, onDismiss: Function0<*>,
                      composer: Composer, changed: Int) = invokeComposable(composer) {
        val selected = remember { mutableIntStateOf(selectedIndex) }
        val isCustom = remember { mutableStateOf(false) }
        val list = models as ArrayList<ModelItem>
        Column(Modifier.padding(16.dp)) {
            // Slots are zero-based in code and shown one-based, so slot 0 is titled "AI 1".
            Text("AI ${slot + 1}", fontWeight = FontWeight.Bold)
            ModelPickerRow(chosenModel(list, indexHolder, selected, remotePending && !modelsLoaded[0], stringResource(R.string.ai_slot_none)), true,
                ShowModelPickerAction(modelsLoaded, ime, list, selected, indexHolder, valueHolder as Array<String>, editText, isCustom))
            AndroidView(factory = fieldFactory(editText), modifier = Modifier.fillMaxWidth().heightIn(48.dp, 120.dp))
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
                TextButton(onClick = { onDismiss() }, content = CancelOrCloseLabel(false) as @Composable RowScope.() -> Unit)
                Button(onClick = { onSave() }) { Text(stringResource(R.string.ai_save)) }
            }
        }
    }

    // --- the voice mode: the mode applied to a transcript, the voice model and the recognition engine ---

    fun showAiVoiceModeDialog(ime: LatinIME) {
        val prefs = ime.prefs()
        val names = ime.resources.getStringArray(R.array.voice_mode_names)
        // A blank or unset setting parses as an empty array. Only the names of the custom modes
        // are kept.
        val custom = JSONArray(prefs.getString("ai_voice_custom_modes", "[]").orEmpty().ifBlank { "[]" })
            .let { a -> ArrayList((0 until a.length()).map { a.getJSONObject(it).optString("name") }) }
        // The clipboard's first item as text, or "" when it is empty. The voice-reply card is
        // enabled only when this is not empty.
        val clip = (ime.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip
            ?.takeIf { it.itemCount > 0 }?.getItemAt(0)?.coerceToText(ime)?.toString().orEmpty()
        val dialogs = arrayOfNulls<AlertDialog>(1)
        // The mode defaults to 0, and an empty engine setting is normalised to "google".
        // modelsLoaded starts true, so the model row is enabled at once without a fetch.
        val content = AiVoiceModeDialogContent(ime, prefs, arrayOf<String?>(*names), custom, prefs.getInt("ai_voice_mode", 0),
            prefs.getString("ai_voice_model", "").orEmpty(), prefs.getString("ai_voice_engine", "google").orEmpty().ifEmpty { "google" },
            clip.isNotEmpty(), clip, knownModels(prefs), BooleanArray(1) { true }, dialogs, names.size)
        dialogs[0] = showImeDialog(ime) { content(currentComposer, 0) }
    }

    /** The voice mode dialog: the voice-reply card ([onPick]), the modes (built-in, then custom), the model, the engine; Save calls [onSelect]. */
    @Suppress("UNCHECKED_CAST")
    fun AiVoiceModeContent(ime: LatinIME, prefs: SharedPreferences, modeNames: Array<String?>, customModes: ArrayList<*>, modeIndex: Int,
                           model: String?, engine: String?, hasClip: Boolean, clipText: String?, models: ArrayList<*>, modelsLoaded: BooleanArray,
                           onPick: Function1<*, *>, onSelect: Function3<*, *, *, *>?, onDismiss: Function0<*>?, composer: Composer, changed: Int) =
        invokeComposable(composer) {
            // mode indexes the joined list of built-in names followed by custom names, so with 4
            // built-in modes the first custom mode is index 4.
            val mode = remember { mutableIntStateOf(modeIndex) }
            val chosenModel = remember { mutableStateOf(model.orEmpty()) }
            val chosenEngine = remember { mutableStateOf(engine.orEmpty()) }
            val list = models as ArrayList<ModelItem>
            Column(Modifier.padding(16.dp)) {
                Text(stringResource(R.string.ai_voice_mode_title), fontWeight = FontWeight.Bold)
                // Tapping passes the clip text to onPick; the card ignores taps when there is no
                // clip.
                Box(Modifier.fillMaxWidth().clickable(enabled = hasClip) { (onPick as (Any?) -> Any?)(clipText) }) {
                    AiDialogRowContent(hasClip, clipText.orEmpty()).invoke(currentComposer, 0)
                }
                (modeNames.toList() + customModes).forEachIndexed { i, name ->
                    Text((if (i == mode.intValue) "◉ " else "○ ") + name, Modifier.fillMaxWidth().clickable { mode.intValue = i }.padding(vertical = 6.dp))
                }
                // Enabled by modelsLoaded[0]. The picker marks the entry whose value matches (-1
                // if none) and stores the picked entry's value, not its index.
                ModelPickerRow(list.firstOrNull { it.modelValue == chosenModel.value }?.displayName ?: stringResource(R.string.ai_slot_none), modelsLoaded[0]) {
                    showImePickerDialog(ime, ime.getString(R.string.ai_choose_model), list.map { it.displayName }.toTypedArray(),
                        list.indexOfFirst { it.modelValue == chosenModel.value }) { chosenModel.value = list[it].modelValue }
                }
                // Tapping switches between "whisper" and "google". Any other stored engine shows
                // as Google and becomes "whisper" on the first tap.
                val whisper = chosenEngine.value == "whisper"
                Text(stringResource(if (whisper) R.string.ai_voice_engine_whisper else R.string.ai_voice_engine_google),
                    Modifier.fillMaxWidth().clickable { chosenEngine.value = if (whisper) "google" else "whisper" }.padding(vertical = 6.dp))
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
                    TextButton(onClick = { onDismiss?.invoke() }, content = CancelOrCloseLabel(false) as @Composable RowScope.() -> Unit)
                    // Save passes the model, the engine and the mode index to onSelect. With a
                    // null onSelect, Save does nothing.
                    Button(onClick = { (onSelect as ((String, String, Int) -> Unit)?)?.invoke(chosenModel.value, chosenEngine.value, mode.intValue) }) {
                        Text(stringResource(R.string.ai_save))
                    }
                }
            }
        }

    /** Puts the fresh server models into the clipboard dialog's list and finds the chosen model in it. */
    fun showAiInstructionDialogApplyOllamaListToClipboardDialog(models: ArrayList<*>, chosen: Array<String?>, index: IntArray, editText: EditText,
                                                                ime: LatinIME, defaultModel: String, fresh: List<*>) {
        @Suppress("UNCHECKED_CAST") val list = models as ArrayList<Any?>
        // Removes the entries the predicate matches, then appends the fresh list at the end.
        list.removeAll(helium314.keyboard.latin.ServerModelEntryPredicate(13))
        list.addAll(fresh)
        // An empty chosen value falls back to defaultModel. The index is looked up in the updated
        // list and is -1 when it's not there.
        val current = chosen[0].orEmpty().ifEmpty { defaultModel }
        index[0] = list.indexOfFirst { (it as ModelItem).modelValue == current }
    }
}

/** The model row of the AI dialogs (AiDialogRowContent's model selector), opening the picker. */
@Composable
fun ModelPickerRow(label: String, enabled: Boolean, onClick: () -> Unit) {
    // The whole row is the click target; when disabled, taps are ignored.
    Box(Modifier.fillMaxWidth().clickable(enabled = enabled, onClick = onClick)) { AiDialogRowContent(label, false).invoke(currentComposer, 0) }
}
