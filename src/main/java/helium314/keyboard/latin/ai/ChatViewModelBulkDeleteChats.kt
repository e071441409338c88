/*
 * Runs short coroutine bodies for chat, keyboard and settings code: deleting chats, restarting a
 * cursor animation job, switching to a shortcut input method, focusing a field, loading an ONNX
 * model, replacing a list's contents, exporting logs to a Uri, and setting state. The fields ids
 * and target carry each kind's inputs and are cast to whatever that kind expects, so wrong types
 * fail with a ClassCastException when the body runs. invoke goes through create to get a fresh
 * instance and then runs its body once.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "UNCHECKED_CAST")

package helium314.keyboard.latin.ai

import android.content.Context
import android.inputmethodservice.InputMethodService
import android.net.Uri
import android.os.Build
import androidx.compose.foundation.text.input.internal.CursorAnimationState
import androidx.compose.material3.`SliderState$drag$2`
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.platform.SoftwareKeyboardController
import helium314.keyboard.latin.RichInputMethodManager
import helium314.keyboard.latin.utils.Log
import helium314.keyboard.latin.utils.getActivity
import helium314.keyboard.settings.screens.Word
import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.SuspendLambda
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import kotlin.text.Charsets

// Several suspend blocks sharing one class; kind selects which body runs.
class ChatViewModelBulkDeleteChats(
    private var ids: Any?,
    private val target: Any?,
    completion: Continuation<Any?>?,
    private val kind: Int,
) : SuspendLambda(2, completion), (Any?, Any?) -> Any? {

  /**
   * Builds the cursor animation kind; create fills in its coroutine scope as ids later.
   */
  constructor(
      state: CursorAnimationState,
      completion: Continuation<Any?>?,
  ) : this(null, state, completion, 1)

  /**
   * For kind 1 the incoming value, the scope, becomes ids; every other kind copies its own fields
   * and ignores value.
   */
  override fun create(value: Any?, completion: Continuation<*>): Continuation<Unit> =
      when (kind) {
        1 ->
            ChatViewModelBulkDeleteChats(
                    target as CursorAnimationState,
                    completion as Continuation<Any?>,
                )
                .also { it.ids = value }
        else -> ChatViewModelBulkDeleteChats(ids, target, completion as Continuation<Any?>, kind)
      }

  override fun invoke(scope: Any?, completion: Any?): Any? {
    val lambda =
        create(scope as CoroutineScope, completion as Continuation<*>) as ChatViewModelBulkDeleteChats
    // Only kinds 1 and 5 pass the body's result back; every other kind returns Unit.
    return when (kind) {
      1,
      5 -> lambda.invokeSuspend(Result.success(Unit))
      else -> {
        lambda.invokeSuspend(Result.success(Unit))
        Unit
      }
    }
  }

  override fun invokeSuspend(result: Result<Any?>): Any? =
      when (kind) {
        0 ->
            run {
              result.getOrThrow()
              val model = target as ChatViewModel
              // Each id must be a String. A non-String entry throws, and chats deleted before
              // it stay deleted.
              for (chatId in ids as List<Any?>) {
                ConversationStore.delete(model.appContext, chatId as String)
              }
              Unit
            }
        1 ->
            run {
              result.getOrThrow()
              val controller = ids as CoroutineScope
              val state = target as CursorAnimationState
              // Swaps the running job out, leaving the slot null, and passes the old job to the
              // newly launched block.
              val old: Job? = state.animationJob.getAndSet(null as Job?)
              val job: Job =
                  controller.launch(
                      block =
                          `SliderState$drag$2`(
                              old,
                              state,
                              null as Continuation<Unit>?,
                              11,
                          ) as suspend CoroutineScope.() -> Unit
                  )
              // Stores the new job only if the slot is still empty. If another job was stored in
              // the meantime, the block returns false. If the slot was emptied again between the
              // two reads, the loop retries.
              while (true) {
                if (state.animationJob.compareAndSet(null as Job?, job)) {
                  break
                } else if (state.animationJob.get() == null) {
                  continue
                }

                return@run false
              }

              true
            }
        2 ->
            run {
              result.getOrThrow()
              val service = target as InputMethodService
              val imm = ids as RichInputMethodManager
              imm.shortcuts.firstOrNull()
                  ?.imi
                  ?.id
                  ?.let { id ->
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                      service.switchInputMethod(id, imm.shortcuts.first().subtype)
                    } else {
                      service.window.window?.attributes?.token?.let { token ->
                        imm.imm.setInputMethodAndSubtype(
                            token,
                            id,
                            imm.shortcuts.first().subtype,
                        )
                      }
                    }
                  }
              Unit
            }
        3 ->
            run {
              result.getOrThrow()
              (ids as FocusRequester).requestFocus()
              (target as SoftwareKeyboardController?)?.show()
              Unit
            }
        4 ->
            run {
              result.getOrThrow()
              val success = OnnxInferenceService.loadModel(ids as Context)
              (target as MutableState<String>).value =
                  if (success) "Model loaded" else "Failed to load"
            }
        5 ->
            run {
              result.getOrThrow()
              (ids as SnapshotStateList<Any?>).also { it.clear() }.addAll(target as Collection<Any?>)
            }
        6 ->
            run {
              result.getOrThrow()
              // A missing activity, resolver or output stream ends the block silently with nothing
              // written.
              val activity = (ids as Context).getActivity() ?: return@run
              val resolver = activity.getContentResolver() ?: return@run
              val out = resolver.openOutputStream(target as Uri) ?: return@run
              out.use { o ->
                OutputStreamWriter(o, Charsets.UTF_8).use { w ->
                  val logcat =
                      Runtime.getRuntime()
                          .exec("logcat -d -b all *:W")
                          .inputStream
                          .use { InputStreamReader(it, Charsets.UTF_8).readText() }
                  val appLogs =
                      Log.logLines.let { snap ->
                        val size = snap.size
                        // The lines are copied while the list's lock is held, so other threads
                        // cannot change the list during the copy.
                        synchronized(snap) { snap.takeLast(size) }.joinToString("\n")
                      }
                  w.write("$logcat\n\n$appLogs")
                }
              }
            }
        7 ->
            run {
              result.getOrThrow()
              (target as MutableState<String>).value = ids as String
            }
        else ->
            run {
              result.getOrThrow()
              (ids as Word)
                  .let { it.word == "" && it.weight == null && it.shortcut == null }
                  .takeIf { it }
                  ?.let { (target as FocusRequester).requestFocus() }
              Unit
            }
      }
}
