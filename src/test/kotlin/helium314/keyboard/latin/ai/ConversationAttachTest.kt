/*
 * Tests attaching photos and PDFs in ConversationActivity against the server set up by
 * ChatTestBase. Files are written to the app cache and handed back as results to the picker or
 * camera activity that Robolectric recorded. The outcome is then checked through Compose nodes and
 * the copies saved under noBackupFilesDir/conversations. Tests that need image support set the
 * conversation model to llava:7b, which the base registers as vision-capable, before launch, so
 * the input bar shows its attach button.
 */
package helium314.keyboard.latin.ai

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.lifecycle.ViewModelProvider
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

/** Attaching photos and PDFs: pickers, queue, sending, viewing full screen, models that can't take them. */
@RunWith(RobolectricTestRunner::class)
class ConversationAttachTest : ChatTestBase() {
    private fun file(name: String, write: (File) -> Unit) = File(context.cacheDir, name).also(write)

    /**
     * This writes a real 40 by 30 PNG, so the attachment decodes as an image.
     */
    private fun photo() = Uri.fromFile(file("photo.png") { f -> f.outputStream().use { Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) } })

    /** Taps [tile] in the attach sheet and answers the picker it starts with [uri]. */
    private fun pick(scenario: ActivityScenario<ConversationActivity>, tile: String, uri: Uri) {
        waitForAttach()
        // Index 1 is the attach button, between the reply toggle and send, when the model accepts
        // files.
        inputBarButtons()[1].performClick()
        waitFor(tile)
        compose.onNodeWithText(tile).performClick()
        // Waiting for idle lets the tile's click start the picker, so the started-for-result
        // intent is recorded before it is answered with the uri.
        compose.waitForIdle()
        scenario.onActivity { a ->
            val started = shadowOf(a).nextStartedActivityForResult
            shadowOf(a).receiveResult(started.intent, Activity.RESULT_OK, Intent().setData(uri))
        }
    }

    @Test fun photoIsQueuedSentAndShownFullScreen() {
        prefs.edit().putString("ai_conversation_model", "ollama:llava:7b").commit()
        val scenario = launch()
        pick(scenario, "Galerij", photo())
        waitFor("1 attachment(s)")
        send("what is this")
        waitFor("You said: what is this [images: 1]")
        // single() fails on zero or several matches, so exactly one "img_" copy must have been
        // stored.
        val sent = File(context.noBackupFilesDir, "conversations").walk().single { it.name.startsWith("img_") }
        assertTrue(sent.length() > 0)
        compose.onAllNodes(hasContentDescription("attachment")).onFirst().performClick()
        // Tapping the thumbnail opens the full-screen view, which adds a second node described
        // "attachment".
        compose.waitUntil(5_000) { compose.onAllNodes(hasContentDescription("attachment")).fetchSemanticsNodes().size == 2 }
    }

    @Test fun cameraPhotoIsQueuedAndBackDropsIt() {
        prefs.edit().putString("ai_conversation_model", "ollama:llava:7b").commit()
        val scenario = launch()
        waitForAttach()
        inputBarButtons()[1].performClick()
        compose.onNodeWithText("Camera").performClick()
        compose.waitForIdle()
        scenario.onActivity { a ->
            val started = shadowOf(a).nextStartedActivityForResult
            assertEquals(android.provider.MediaStore.ACTION_IMAGE_CAPTURE, started.intent.action)
            val output = started.intent.getParcelableExtra(android.provider.MediaStore.EXTRA_OUTPUT, Uri::class.java)!!
            // The camera writes into the EXTRA_OUTPUT uri, so the test creates that file in
            // camera_temp under the uri's last segment and returns no result data.
            File(File(context.cacheDir, "camera_temp"), output.lastPathSegment!!).outputStream().use { Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }
            shadowOf(a).receiveResult(started.intent, Activity.RESULT_OK, null)
        }
        waitFor("1 attachment(s)")
        // The temporary capture is gone once the photo is queued.
        assertTrue(File(context.cacheDir, "camera_temp").listFiles()!!.isEmpty())
        // system back leaves the chat and drops the queue
        scenario.onActivity { a ->
            val queue = ViewModelProvider(a)[ChatViewModel::class.java].queuedAttachments
            assertEquals(1, queue.size)
            a.onBackPressedDispatcher.onBackPressed()
            assertTrue(a.isFinishing && queue.isEmpty())
        }
    }

    @Test fun attachmentTheModelCantTakeBlocksSending() {
        prefs.edit().putString("ai_conversation_model", "ollama:llava:7b").commit()
        val scenario = launch()
        pick(scenario, "Galerij", photo())
        waitFor("1 attachment(s)")
        // The model chooser's label is the model name, two spaces and "▾".
        compose.onNodeWithText("llava:7b (Ollama)  ▾").performClick()
        waitFor("llama3.2:1b (Ollama)")
        compose.onNodeWithText("llama3.2:1b (Ollama)").performClick()
        waitFor("Selected model doesn't support these files — switch model to send")
        sendButton().assertIsNotEnabled()
    }

    @Test fun pdfIsQueuedForAModelThatReadsPdfs() {
        // This anthropic-prefixed model is used as one that accepts PDFs, so the "Document" tile
        // is offered.
        prefs.edit().putString("ai_conversation_model", "anthropic:claude-sonnet").commit()
        val scenario = launch()
        pick(scenario, "Document", Uri.fromFile(file("doc.pdf") { it.writeText("%PDF-1.4 test") }))
        waitFor("1 attachment(s)")
        compose.onNodeWithText("PDF").assertExists()
        val doc = File(context.noBackupFilesDir, "conversations").walk().single { it.name.startsWith("doc_") }
        // The stored "doc_" copy must hold the picked file's exact bytes.
        assertEquals("%PDF-1.4 test", doc.readText())
    }
}
