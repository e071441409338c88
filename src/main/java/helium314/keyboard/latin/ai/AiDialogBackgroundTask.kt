/*
 * Bundles five kinds of work into one Runnable so they can be handed to a thread or a Handler.
 * Each constructor fixes taskId and stores its arguments in generic captured slots, and run casts
 * them back. Loading models takes two steps: task 0 gathers the Ollama and OpenAI-compatible
 * models on the calling thread, then posts a task 1 instance to the IME's handler, which merges
 * them into customModels. Task 2 makes a blocking AI request and posts either the reply or the
 * failure to the same handler. Task 4 writes a zip backup and releases a latch whatever the
 * outcome.
 */
package helium314.keyboard.latin.ai

import android.content.Context
import android.content.SharedPreferences
import android.net.Uri
import androidx.compose.runtime.MutableState
import helium314.keyboard.latin.ServerModelPredicate
import helium314.keyboard.latin.LatinIME
import helium314.keyboard.latin.ModelsLoadedTask
import helium314.keyboard.latin.common.InstructionReplyTask
import helium314.keyboard.latin.utils.Log
import helium314.keyboard.latin.utils.getActivity
import helium314.keyboard.latin.utils.prefs
import helium314.keyboard.latin.utils.protectedPrefs
import helium314.keyboard.settings.preferences.settingsToJsonStream
import java.io.BufferedInputStream
import java.io.File
import java.io.FileInputStream
import java.util.concurrent.CountDownLatch
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

/**
 * Work run off the main thread: loading the model list (0), merging it on the main thread (1),
 * running an AI instruction (2), sending a voice message (3) and writing a backup zip (4).
 */
@Suppress("UNCHECKED_CAST")
class AiDialogBackgroundTask : Runnable {
    /**
     * Selects the branch in run; each constructor fixes it to one value from 0 to 4.
     */
    val taskId: Int
    /**
     * The meaning of each slot depends on taskId, and every constructor fills the slots in its own
     * order; captured7 is the only String slot. Run must cast the slots exactly as the matching
     * constructor filled them.
     */
    val captured0: Any?
    val captured1: Any?
    val captured2: Any?
    val captured3: Any?
    val captured4: Any?
    val captured5: Any?
    val captured7: String
    val captured6: Any?

    constructor(
        context: Context, uri: Uri, logListener: (String) -> Unit, latch: CountDownLatch,
        filesToBackUp: ArrayList<File>, storeFiles: ArrayList<File>, pathPrefix: String, filesDir: File
    ) {
        taskId = 4
        captured0 = context
        captured1 = uri
        captured2 = logListener
        captured3 = latch
        captured4 = filesToBackUp
        captured5 = storeFiles
        captured7 = pathPrefix
        captured6 = filesDir
    }

    constructor(
        prefs: SharedPreferences, ime: LatinIME, found: BooleanArray, done: BooleanArray,
        customModels: ArrayList<ModelItem>, preselectOut: Array<String>, preselectedIndex: IntArray, defaultModel: String
    ) {
        taskId = 0
        captured0 = prefs
        captured1 = ime
        captured2 = found
        captured3 = done
        captured4 = customModels
        captured5 = preselectOut
        captured6 = preselectedIndex
        captured7 = defaultModel
    }

    constructor(
        instruction: String, originalText: String, modelValue: String, prefs: SharedPreferences,
        cancel: AiCancelRegistry.CancelHandle, ime: LatinIME, onDone: () -> Unit, isExecuting: MutableState<Boolean>
    ) {
        taskId = 2
        captured7 = instruction
        captured2 = originalText
        captured3 = modelValue
        captured0 = prefs
        captured4 = cancel
        captured1 = ime
        captured5 = onDone
        captured6 = isExecuting
    }

    constructor(
        text: String, history: List<*>, processing: MutableState<*>, done: MutableState<*>,
        status: MutableState<*>, result: MutableState<*>, service: VoiceRecordingService, prefs: SharedPreferences
    ) {
        taskId = 3
        captured7 = text
        captured1 = history
        captured2 = processing
        captured3 = done
        captured4 = status
        captured5 = result
        captured6 = service
        captured0 = prefs
    }

    constructor(
        customModels: ArrayList<ModelItem>, ollamaModels: ArrayList<ModelItem>, openAiCompatModels: List<ModelItem>,
        preselectOut: Array<String>, preselectedIndex: IntArray, found: BooleanArray, done: BooleanArray, defaultModel: String
    ) {
        // Built by task 0 with the fetched lists. It shares the caller's one-element arrays, so
        // the index and flags it writes are seen by anyone holding those arrays.
        taskId = 1
        captured4 = customModels
        captured0 = ollamaModels
        captured1 = openAiCompatModels
        captured5 = preselectOut
        captured6 = preselectedIndex
        captured2 = found
        captured3 = done
        captured7 = defaultModel
    }

    override fun run() {
        when (taskId) {
            0 -> {
                val sharedPreferences = captured0 as SharedPreferences
                val handler = (captured1 as LatinIME).mHandler
                val found = captured2 as BooleanArray
                val done = captured3 as BooleanArray
                val customModels = captured4 as ArrayList<ModelItem>
                val preselectOut = captured5 as Array<String>
                val preselectedIndex = captured6 as IntArray
                // With the filter set to cloud, no server is queried and ModelsLoadedTask is
                // posted straight away. Any other value, including a missing key that reads as
                // both, fetches the server models.
                if (sharedPreferences.getString("ai_model_filter", "both") == "cloud") {
                    handler.post(ModelsLoadedTask(found, 2, done))
                } else {
                    val baseUrl = AiServiceSync.resolveOllamaBaseUrl(sharedPreferences)
                    val ollamaModels = ArrayList<ModelItem>()
                    try {
                        // Any Exception during the fetch leaves ollamaModels empty. Otherwise each
                        // name m becomes display name m (Ollama) with value ollama:m.
                        for (name in AiServiceSync.fetchOllamaModels(baseUrl) as List<String>) {
                            ollamaModels.add(ModelItem("$name (Ollama)", "ollama:$name"))
                        }
                    } catch (e: Exception) {
                        // Ollama not reachable: continue without its models
                    }
                    // This call sits outside the try, so unlike the Ollama fetch its exceptions
                    // are not caught here.
                    val openAiCompatModels = SecureApiKeys.fetchOpenAiCompatModelsForPrefs(sharedPreferences)
                    val defaultModel = captured7
                    // The merge is posted rather than run here, so customModels is changed on the
                    // handler's thread and not on this one.
                    handler.post(AiDialogBackgroundTask(customModels, ollamaModels, openAiCompatModels, preselectOut, preselectedIndex, found, done, defaultModel))
                }
            }
            1 -> {
                val customModels = captured4 as ArrayList<ModelItem>
                val ollamaModels = captured0 as ArrayList<ModelItem>
                val preselectOut = captured5 as Array<String>
                val preselectedIndex = captured6 as IntArray
                val found = captured2 as BooleanArray
                val done = captured3 as BooleanArray
                // Entries matched by ServerModelPredicate(14) are removed first. The list then
                // holds the remaining entries, followed by the Ollama models, followed by the
                // OpenAI-compatible ones.
                customModels.removeAll(ServerModelPredicate(14) as (ModelItem) -> Boolean)
                customModels.addAll(ollamaModels)
                customModels.addAll(captured1 as Collection<ModelItem>)
                // An empty caller selection falls back to defaultModel; if both are empty, the
                // index search is skipped.
                var preselect = preselectOut[0]
                if (preselect.isEmpty()) {
                    preselect = captured7
                }
                if (preselect.isNotEmpty()) {
                    val size = customModels.size
                    // The first matching modelValue wins. For example, two kept entries plus an
                    // Ollama value ollama:m, with preselect ollama:m, give index 2. With no match,
                    // preselectedIndex[0] keeps its old value.
                    for (i in 0 until size) {
                        if (customModels[i].modelValue == preselect) {
                            preselectedIndex[0] = i
                            break
                        }
                    }
                }
                // Both flags are set last, after the list and the index have been updated.
                found[0] = true
                done[0] = true
            }
            2 -> {
                val instruction = captured7
                val originalText = captured2 as String
                val modelValue = captured3 as String
                val sharedPreferences = captured0 as SharedPreferences
                val cancel = captured4 as AiCancelRegistry.CancelHandle
                val inputMethodService = captured1 as LatinIME
                val handler = inputMethodService.mHandler
                val onDone = captured5 as () -> Unit
                val isExecuting = captured6 as MutableState<Boolean>
                try {
                    // Blocks this thread until the model replies; the same cancel handle is passed
                    // on to whichever result task is posted.
                    val reply = AiServiceSync.processWithModelAndInstruction(originalText, modelValue, instruction, sharedPreferences, cancel)
                    handler.post(InstructionReplyTask(cancel, inputMethodService, onDone, reply, isExecuting, 2))
                } catch (e: Exception) {
                    // Any Exception from the request is posted as an AiFailureRunnable with the
                    // same cancel handle and isExecuting state, so both outcomes hand isExecuting
                    // back through the handler.
                    handler.post(AiFailureRunnable(cancel, inputMethodService, e, isExecuting, 0))
                }
            }
            // Runs on whichever thread executes this Runnable.
            3 -> VoiceRecordingService.showExecuteOverlaySendMessage(
                captured1 as List<*>, captured2 as MutableState<*>,
                captured3 as MutableState<*>, captured4 as MutableState<*>,
                captured5 as MutableState<*>, captured6 as VoiceRecordingService, captured0 as SharedPreferences, captured7
            )
            else -> {
                val context = captured0 as Context
                val outUri = captured1 as Uri
                val logListener = captured2 as (String) -> Unit
                val latch = captured3 as CountDownLatch
                val filesToBackUp = captured4 as ArrayList<File>
                val storeFiles = captured5 as ArrayList<File>
                val pathPrefix = captured7
                val filesDir = captured6 as File
                // The outer try exists only for its finally block. latch.countDown runs whether
                // the backup succeeds, fails or writes nothing, so a thread waiting on the latch
                // is released.
                try {
                    try {
                        // If the context has no activity, or the stream cannot be opened, the
                        // chain yields null: no zip is written and logListener receives no
                        // message.
                        context.getActivity()?.contentResolver?.openOutputStream(outUri)?.use { outputStream ->
                            val zipStream = ZipOutputStream(outputStream)
                            for (file in filesToBackUp) {
                                val input = BufferedInputStream(FileInputStream(file), 8192)
                                input.use {
                                    // Entry names drop every occurrence of pathPrefix from the
                                    // path; for example, prefix /a/ and file /a/dicts/x.dict give
                                    // dicts/x.dict.
                                    zipStream.putNextEntry(ZipEntry(file.path.replace(pathPrefix, "")))
                                    it.copyTo(zipStream, 1024)
                                }
                                zipStream.closeEntry()
                            }
                            for (file in storeFiles) {
                                val input = BufferedInputStream(FileInputStream(file), 8192)
                                input.use {
                                    // Files from storeFiles go under unprotected by replacing the
                                    // filesDir path with that word; for example, filesDir/x.txt
                                    // becomes unprotected/x.txt.
                                    zipStream.putNextEntry(ZipEntry(file.path.replace(filesDir.path, "unprotected")))
                                    it.copyTo(zipStream, 1024)
                                }
                                zipStream.closeEntry()
                            }
                            // The database is optional, and a missing file is simply left out of
                            // the zip.
                            val databasePath = context.getDatabasePath("heliboard.db")
                            if (databasePath.exists()) {
                                val input = BufferedInputStream(FileInputStream(databasePath), 8192)
                                input.use {
                                    zipStream.putNextEntry(ZipEntry("heliboard.db"))
                                    it.copyTo(zipStream, 1024)
                                }
                                zipStream.closeEntry()
                            }
                            // Both preference sets are stored as JSON entries with fixed names,
                            // the regular preferences first.
                            zipStream.putNextEntry(ZipEntry("preferences.json"))
                            settingsToJsonStream(context.prefs().all, zipStream)
                            zipStream.closeEntry()
                            zipStream.putNextEntry(ZipEntry("protected_preferences.json"))
                            settingsToJsonStream(context.protectedPrefs().all, zipStream)
                            zipStream.closeEntry()
                            // Closing finishes the zip archive and also closes outputStream before
                            // use closes it again.
                            zipStream.close()
                        }
                    } catch (e: Throwable) {
                        // Any Throwable, not only an Exception, is caught. Its message goes to
                        // logListener with the prefix b and is also logged as a warning.
                        logListener("b" + e.message)
                        Log.w("AdvancedScreen", "error during backup", e)
                    }
                } finally {
                    latch.countDown()
                }
            }
        }
    }
}
