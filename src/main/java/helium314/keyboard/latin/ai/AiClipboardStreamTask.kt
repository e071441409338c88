/*
 * Runs one of two background jobs whose inputs are kept in untyped fields. One job is a streaming
 * model request for the AI clipboard action; the other measures text layout inside a private
 * Compose snapshot. Each constructor sets event and fills arg1 to arg6 in its own order, and run
 * casts them back by position, so a constructor and its branch of run must change together.
 * Failures of the stream call go back to the IME's handler, while measurement failures are
 * rethrown to whoever runs the task.
 */
package helium314.keyboard.latin.ai

import android.content.SharedPreferences
import android.os.Trace

import androidx.compose.runtime.snapshots.MutableSnapshot
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.TextStyle
import helium314.keyboard.compat.androidx.compose.ui.text.android.LayoutHelper
import helium314.keyboard.compat.androidx.compose.runtime.snapshots.makeCurrent
import helium314.keyboard.compat.androidx.compose.runtime.snapshots.restoreCurrent
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.resolveDefaults
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.LayoutDirection

import helium314.keyboard.latin.LatinIME
import helium314.keyboard.latin.ClipboardProgressCallback
import helium314.keyboard.latin.ClipboardFailureRunnable

// Two unrelated background tasks share this class; event selects which one runs.
class AiClipboardStreamTask : Runnable {
    /**
     * Is 0 for the prompt constructor and 1 for the measurement constructor; run sends any value
     * other than 0 to the measurement branch.
     */
    private val event: Int
    private val arg1: Any?
    private val arg2: Any?
    private val arg3: Any?
    private val arg4: Any?
    private val arg5: Any?
    private val arg6: Any?

    constructor(systemPrompt: String, userPrompt: String, reflection: String, prefs: SharedPreferences, handle: AiCancelRegistry.CancelHandle, ime: LatinIME) {
        // The positions set here are read back by the casts in the 0 branch of run, so reordering
        // one side alone causes a ClassCastException there.
        this.event = 0
        this.arg1 = systemPrompt
        this.arg2 = userPrompt
        this.arg3 = reflection
        this.arg4 = prefs
        this.arg5 = handle
        this.arg6 = ime
    }

    /**
     * arg3 may hold null here; run replaces a null span list with an empty list before layout.
     */
    constructor(style: TextStyle, layoutDirection: LayoutDirection, spanStyles: List<*>?, annotatedString: AnnotatedString, density: Density, resolve: FontFamily.Resolver) {
        this.event = 1
        this.arg1 = style
        this.arg2 = layoutDirection
        this.arg3 = spanStyles
        this.arg4 = annotatedString
        this.arg5 = density
        this.arg6 = resolve
    }

    override fun run() {
        when (event) {
            0 -> {
                // These two are cast before the try so the catch block can still use them to
                // report the failure.
                val handle = arg5 as AiCancelRegistry.CancelHandle
                val ime = arg6 as LatinIME
                try {
                    AiServiceSync.processWithModelAndInstructionStream(
                        arg1 as String, arg2 as String, arg3 as String, arg4 as SharedPreferences,
                        ClipboardProgressCallback(ime, 1),
                        ModelPickOrStreamDelta(ime, handle),
                        StreamDoneCallback(ime, handle),
                        handle
                    )
                } catch (e: Exception) {
                    // The exception is not rethrown; it is wrapped with the handle and posted to
                    // the IME handler, so the failure is handled on that handler's thread rather
                    // than this one.
                    ime.mHandler.post(ClipboardFailureRunnable(handle, e, ime))
                }
            }
            else -> {
                val style = arg1 as TextStyle
                val layoutDirection = arg2 as LayoutDirection
                val spanStyles = arg3 as List<*>?
                val annotatedString = arg4 as AnnotatedString
                val density = arg5 as Density
                val resolve = arg6 as FontFamily.Resolver
                Trace.beginSection("BackgroundTextMeasurement")
                try {
                    // Measurement runs in a nested mutable snapshot of the current one; if the
                    // current snapshot is not mutable, the IllegalStateException below is thrown
                    // before any layout work starts.
                    val localSnapshot = (Snapshot.current as? MutableSnapshot)?.takeNestedMutableSnapshot(null, null)
                        ?: throw IllegalStateException("Cannot create a mutable snapshot of an read-only snapshot")
                    try {
                        // The previous current snapshot returned here must be handed back to
                        // restoreCurrent, which the finally block does even when layout throws.
                        val makeCurrent = localSnapshot.makeCurrent()
                        try {
                            LayoutHelper(annotatedString, resolveDefaults(style, layoutDirection), spanStyles ?: emptyList<Any>(), density, resolve).maxIntrinsicWidth
                        } finally {
                            localSnapshot.restoreCurrent(makeCurrent)
                        }
                    } catch (throwable: Throwable) {
                        // The nested snapshot is disposed before the rethrow so it is not left
                        // open, and the apply step below is skipped.
                        localSnapshot.dispose()
                        throw throwable
                    }
                    // check throws if apply reports a failure, and the finally block still
                    // disposes the snapshot in that case.
                    try { localSnapshot.apply().check() } finally { localSnapshot.dispose() }
                } finally {
                    // This closes the trace section opened above on every path, including the
                    // exception thrown when the current snapshot is read-only.
                    Trace.endSection()
                }
            }
        }
    }
}
