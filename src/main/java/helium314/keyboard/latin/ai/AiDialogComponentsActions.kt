/*
 * Packs the arguments of one of several UI callbacks into six untyped slots plus a kind code, and
 * invoke casts the slots back according to that kind. Each typed constructor fixes one kind (2, 3,
 * 4 or 5) and places its arguments in its own slot order, so a slot's meaning depends on kind. The
 * cases open a model picker for typed text, sync a saveable-state holder, stop a recording and
 * post its transcript to a handler, launch the camera into a cache file, and reset a model-editing
 * form.
 */
package helium314.keyboard.latin.ai

import android.content.Context
import android.content.SharedPreferences
import android.net.Uri
import android.os.Handler
import android.util.Log
import android.widget.Toast
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState
import helium314.keyboard.compat.androidx.compose.runtime.ParcelableSnapshotMutableFloatState
import helium314.keyboard.compat.androidx.compose.runtime.ParcelableSnapshotMutableIntState
import helium314.keyboard.compat.androidx.compose.runtime.ParcelableSnapshotMutableState
import helium314.keyboard.compat.androidx.compose.runtime.saveable.SaveableHolder
import helium314.keyboard.compat.androidx.compose.runtime.saveable.entry
import helium314.keyboard.compat.androidx.compose.runtime.saveable.inputs
import helium314.keyboard.compat.androidx.compose.runtime.saveable.key
import helium314.keyboard.compat.androidx.compose.runtime.saveable.register
import helium314.keyboard.compat.androidx.compose.runtime.saveable.registry
import helium314.keyboard.compat.androidx.compose.runtime.saveable.saver
import helium314.keyboard.compat.androidx.compose.runtime.saveable.value
import androidx.compose.runtime.saveable.SaveableStateRegistry
import androidx.compose.runtime.saveable.Saver
import androidx.core.content.FileProvider
import helium314.keyboard.R
import helium314.keyboard.latin.LatinIME
import helium314.keyboard.latin.utils.showImePickerDialog
import java.io.File
import java.io.Serializable
import java.util.UUID

// One class serves several callbacks; kind selects which one runs.
class AiDialogComponentsActions : () -> Unit {
    /**
     * Selects the branch of invoke; any value other than 0 to 4 runs the reset branch.
     */
    val kind: Int
    /**
     * Each branch of invoke casts these slots to its own types, so changing a constructor's slot
     * assignment means changing the casts in the matching branch.
     */
    val first: Any?
    val second: Any?
    val third: Any?
    val fourth: Any?
    val fifth: Any?
    val sixth: Any?

    constructor(
        first: Any?,
        second: Any?,
        third: Any?,
        fourth: Serializable?,
        fifth: Any?,
        sixth: Any?,
        kind: Int,
    ) {
        // The kind is stored unchecked. fourth is typed Serializable, which the ArrayList and
        // String that kinds 0 and 1 cast it to both satisfy.
        this.kind = kind
        this.first = first
        this.second = second
        this.third = third
        this.fourth = fourth
        this.fifth = fifth
        this.sixth = sixth
    }

    /**
     * Always kind 5, which runs the else branch. Slots do not follow parameter order: name goes
     * to fifth and baseModel to first, matching the casts there.
     */
    constructor(
        name: MutableState<String>,
        baseModel: MutableState<String>,
        systemPrompt: MutableState<String>,
        temperature: ParcelableSnapshotMutableFloatState,
        ctxIndex: ParcelableSnapshotMutableIntState,
        isEditing: MutableState<Boolean>,
    ) {
        this.kind = 5
        this.fifth = name
        this.first = baseModel
        this.second = systemPrompt
        this.third = temperature
        this.fourth = ctxIndex
        this.sixth = isEditing
    }

    /**
     * Kind 3, camera launch: fifth holds dialogVisible and fourth holds pendingFile, matching the
     * casts in that branch.
     */
    constructor(
        chatViewModel: ChatViewModel,
        context: Context,
        launcher: ManagedActivityResultLauncher<Uri, Boolean>,
        dialogVisible: MutableState<Boolean>,
        pendingFile: MutableState<File?>,
        pendingChatId: MutableState<String?>,
    ) {
        this.kind = 3
        this.first = chatViewModel
        this.second = context
        this.third = launcher
        this.fifth = dialogVisible
        this.fourth = pendingFile
        this.sixth = pendingChatId
    }

    /**
     * Kind 2: the handler receives the result, the state goes into fourth and the LatinIME into
     * third.
     */
    constructor(
        whisperRecorder: WhisperRecorder,
        handler: Handler,
        sharedPreferences: SharedPreferences,
        state: ParcelableSnapshotMutableState<*>,
        latinIME: LatinIME,
        callback: Function1<*, *>,
    ) {
        this.kind = 2
        this.first = whisperRecorder
        this.second = handler
        this.sixth = sharedPreferences
        this.fourth = state
        this.third = latinIME
        this.fifth = callback
    }

    /**
     * Kind 4 follows the same flow as kind 2, but the state goes into third, and the handler is
     * read from the second argument when invoke runs.
     */
    constructor(
        whisperRecorder: WhisperRecorder,
        voiceRecordingService: VoiceRecordingService,
        sharedPreferences: SharedPreferences,
        state: ParcelableSnapshotMutableState<*>,
        voiceRecordingService2: VoiceRecordingService,
        callback: Function1<*, *>,
    ) {
        this.kind = 4
        this.first = whisperRecorder
        this.second = voiceRecordingService
        this.sixth = sharedPreferences
        this.third = state
        this.fourth = voiceRecordingService2
        this.fifth = callback
    }

    @Suppress("UNCHECKED_CAST")
    override fun invoke() {
        when (kind) {
            0 -> {
                // Blank or whitespace-only input does nothing. If models are not loaded yet, a
                // toast appears; otherwise a picker lists every model's display name with the
                // first one preselected.
                val text = first as ImeEditText
                val modelsLoaded = second as BooleanArray
                val ime = third as LatinIME
                val models = fourth as ArrayList<ModelItem>
                val state = fifth as MutableState<*>
                val preferences = sixth as SharedPreferences
                val input = text.text.toString().trim()
                if (input.isNotEmpty()) {
                    if (!modelsLoaded[0]) {
                        Toast.makeText(ime, ime.getString(R.string.ai_loading_models), Toast.LENGTH_SHORT).show()
                    } else {
                        val names = models.map { it.displayName }.toTypedArray()
                        val title = ime.getString(R.string.ai_choose_model)
                        showImePickerDialog(
                            ime, title, names, 0,
                            GeneratePromptCallbacks(models, state, input, preferences, ime, text, 0)
                        )
                    }
                }
            }
            1 -> {
                // Registry is compared by identity and key by equality, and only those two count
                // as a change; saver, value and inputs are always overwritten.
                val holder = first as SaveableHolder<Any?>
                val saver = second as Saver<Any?, Any>
                val registry = third as SaveableStateRegistry?
                val key = fourth as String
                val inputs = sixth as Array<Any?>
                var changed = false
                if (holder.registry !== registry) {
                    holder.registry = registry
                    changed = true
                }
                if (holder.key != key) {
                    holder.key = key
                    changed = true
                }
                holder.saver = saver
                holder.value = fifth
                holder.inputs = inputs
                // Example: if the key goes from "a" to "b" while an entry exists, the old entry is
                // dropped and register runs under "b". If there is no entry yet, nothing is
                // registered here.
                val entry = holder.entry
                // Re-register under the new key or registry when either changed
                if (entry != null && changed) {
                    entry.unregister()
                    holder.entry = null
                    holder.register()
                }
            }
            2 -> {
                // Stopping and transcribing both run on the thread calling invoke; only the state
                // update is posted to the handler. A null file posts status 1 instead of a
                // transcript.
                val recorder = first as WhisperRecorder
                val handler = second as Handler
                val preferences = sixth as SharedPreferences
                val state = fourth as ParcelableSnapshotMutableState<*>
                val ime = third as LatinIME
                val callback = fifth as Function1<*, *>
                val file = recorder.stop()
                if (file == null) {
                    handler.post(TranscriptionStatusUpdate(state, 1))
                } else {
                    val transcript = AiServiceSync.transcribeWithWhisper(file, preferences, null)
                    handler.post(AiDialogMainThreadTask(state, transcript, ime, callback, 1))
                }
            }
            3 -> {
                val chatViewModel = first as ChatViewModel
                val context = second as Context
                val launcher = third as ManagedActivityResultLauncher<Uri, Boolean>
                val dialogVisible = fifth as MutableState<Boolean>
                val pendingFile = fourth as MutableState<File?>
                val pendingChatId = sixth as MutableState<String?>
                // The dialog is hidden before anything can fail, so it stays closed even when the
                // catch shows the error toast.
                dialogVisible.value = false
                try {
                    // A chat without an id gets a random UUID that is stored back on the view
                    // model, so the photo and the current chat share that id.
                    var chatId = chatViewModel.currentChatId
                    if (chatId == null) {
                        chatId = UUID.randomUUID().toString()
                        chatViewModel.currentChatId = chatId
                    }
                    val dir = File(context.cacheDir, "camera_temp")
                    dir.mkdirs()
                    // The random file name keeps repeated shots from overwriting each other in the
                    // camera_temp cache folder.
                    val photo = File(dir, "shot_" + UUID.randomUUID() + ".jpg")
                    val authority = context.getString(R.string.gesture_data_provider_authority)
                    // getUriForFile throws if the file's path is not covered by the provider for
                    // this authority, which lands in the catch below.
                    val uri = FileProvider.getUriForFile(context, authority, photo)
                    // The pending file and chat id are set before launch so they are in place when
                    // the launcher delivers its result.
                    pendingFile.value = photo
                    pendingChatId.value = chatId
                    launcher.launch(uri)
                } catch (e: Exception) {
                    Log.e("ConversationActivity", "camera launch failed", e)
                    Toast.makeText(context, "Camera niet beschikbaar", Toast.LENGTH_SHORT).show()
                }
            }
            4 -> {
                val recorder = first as WhisperRecorder
                // Unlike kind 2, the handler is not passed directly but taken from the service in
                // the second slot.
                val mainHandler = (second as VoiceRecordingService).mainHandler
                val preferences = sixth as SharedPreferences
                val state = third as ParcelableSnapshotMutableState<*>
                val service = fourth as VoiceRecordingService
                val callback = fifth as Function1<*, *>
                val file = recorder.stop()
                if (file == null) {
                    mainHandler.post(TranscriptionStatusUpdate(state, 6))
                } else {
                    val transcript = AiServiceSync.transcribeWithWhisper(file, preferences, null)
                    mainHandler.post(AiDialogMainThreadTask(state, transcript, service, callback, 3))
                }
            }
            else -> {
                // Runs for kind 5 and any unlisted kind: all fields return to blank text,
                // temperature 0.2, context index 1 and not editing.
                val name = fifth as MutableState<String>
                val baseModel = first as MutableState<String>
                val systemPrompt = second as MutableState<String>
                val temperature = third as ParcelableSnapshotMutableFloatState
                val ctxIndex = fourth as ParcelableSnapshotMutableIntState
                val isEditing = sixth as MutableState<Boolean>
                name.value = ""
                baseModel.value = ""
                systemPrompt.value = ""
                temperature.floatValue = 0.2f
                ctxIndex.intValue = 1
                isEditing.value = false
            }
        }
    }
}
