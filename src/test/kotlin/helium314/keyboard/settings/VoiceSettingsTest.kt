package helium314.keyboard.settings

import android.Manifest
import android.content.Intent
import android.os.Bundle
import android.speech.SpeechRecognizer
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import helium314.keyboard.latin.ai.VoiceRecordingService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSpeechRecognizer

@RunWith(RobolectricTestRunner::class)
class VoiceSettingsTest : SettingsTestBase() {
    @Test fun voiceModelPickerStoresChoice() {
        launch()
        tab("Voice")
        click("(not set)")
        click("Claude Haiku 3.5 (Anthropic)")
        assertEquals("anthropic:claude-3-5-haiku-latest", prefs.getString("ai_voice_model", null))
    }

    @Test fun whisperUrlsAreStored() {
        launch()
        tab("Voice")
        rule.onNode(hasSetTextAction() and hasText("Fallback Whisper URL")).performTextReplacement("http://10.0.0.2:8000")
        assertEquals("http://10.0.0.2:8000", prefs.getString("whisper_url_fallback", null))
    }

    @Test fun whisperModelDownloadSelectsItThenDeleteRemovesIt() {
        launch()
        tab("Voice")
        // the section's first listing (probe and list) is in before the download
        rule.waitUntil(10_000) { rule.waitForIdle(); server.requests.count { it.first == "GET /v1/models" } >= 2 }
        rule.onAllNodesWithText("Download")[2].performScrollTo().performClick() // tiny, base, small
        waitFor("small downloaded successfully")
        assertTrue("Systran/faster-whisper-small" in server.models)
        assertEquals("Systran/faster-whisper-small", prefs.getString("whisper_model", null))
        waitFor("Delete", substring = false) // the list is refreshed from the server
        click("Delete")
        waitFor("'Systran/faster-whisper-small' deleted")
        assertTrue("Systran/faster-whisper-small" !in server.models)
    }

    @Test fun whisperServerDownIsReported() {
        prefs.edit().putString("whisper_url", deadUrl).commit()
        launch()
        tab("Voice")
        waitFor("Cannot connect to Whisper server")
    }

    @Test fun customVoiceModesAreSavedAndDeleted() {
        prefs.edit().putInt("ai_voice_mode", 4).commit()
        launch()
        tab("Voice")
        click("Add mode")
        click("Add mode")
        rule.onAllNodes(hasSetTextAction() and hasText("Name"))[0].performTextReplacement("Email")
        rule.onAllNodes(hasSetTextAction() and hasText("Prompt"))[0].performTextReplacement("Write it as an email")
        rule.onAllNodesWithText("Save")[0].performScrollTo().performClick()
        assertEquals("""[{"name":"Email","prompt":"Write it as an email"},{"name":"","prompt":""}]""", prefs.getString("ai_voice_custom_modes", null))
        rule.onAllNodesWithText("Delete").onLast().performScrollTo().performClick() // the second, still open
        assertEquals("""[{"name":"Email","prompt":"Write it as an email"}]""", prefs.getString("ai_voice_custom_modes", null))
        assertEquals(0, prefs.getInt("ai_voice_mode", -1)) // mode 4 was the deleted one (3 built-in + index 1)
    }

    @Test fun builtInVoicePromptIsSavedUsedByItsModeAndReset() {
        prefs.edit().putString("ai_voice_model", "ollama:llama3.2:1b").commit()
        launch()
        tab("Voice")
        click("Clean up")
        rule.onNode(hasSetTextAction() and hasText("Rewrite this dictated text", substring = true)).performTextReplacement("Make it rhyme")
        click("Save")
        assertEquals("Make it rhyme", prefs.getString("ai_voice_prompt_1", null))
        shadowOf(ApplicationProvider.getApplicationContext<android.app.Application>()).grantPermissions(Manifest.permission.RECORD_AUDIO)
        val service = Robolectric.buildService(VoiceRecordingService::class.java).create().also { it.startCommand(0, 1); rule.waitForIdle() }
        shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer())
            .triggerOnResults(Bundle().apply { putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, arrayListOf("call mom")) })
        service.withIntent(Intent("helium314.keyboard.VOICE_STOP_MODE").putExtra("voice_mode_index", 1)).startCommand(0, 2)
        // the mode's prompt goes to the model as the system message
        rule.waitUntil(10_000) { server.requests.any { it.first == "POST /api/chat" && it.second.getJSONArray("messages").getJSONObject(0).getString("content") == "Make it rhyme" } }
        click("Clean up")
        click("Reset")
        assertFalse(prefs.contains("ai_voice_prompt_1"))
    }
}
