package helium314.keyboard.settings

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.printToString
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import helium314.keyboard.latin.ai.AiServiceSync
import helium314.keyboard.stubs.AiStandInServer
import org.junit.After
import org.junit.Before
import org.junit.Rule

/** Starts the stand-in server, points the URL prefs at it, and opens SettingsActivity as the launcher does. */
abstract class SettingsTestBase {
    @get:Rule val rule = createEmptyComposeRule()
    lateinit var server: AiStandInServer
    lateinit var prefs: SharedPreferences
    var scenario: ActivityScenario<SettingsActivity>? = null

    /** A port nothing listens on. */
    val deadUrl = "http://127.0.0.1:" + java.net.ServerSocket(0).use { it.localPort }

    @Before fun startServer() {
        server = AiStandInServer()
        val context = ApplicationProvider.getApplicationContext<Context>()
        AiServiceSync.appContext = context // the activity sets it too; keys written before launch need it
        prefs = context.getSharedPreferences("${context.packageName}_preferences", Context.MODE_PRIVATE)
        prefs.edit().putString("ollama_url", server.url).putString("whisper_url", server.url).commit()
    }

    @After fun stop() {
        scenario?.close()
        server.close()
    }

    fun launch() {
        scenario = ActivityScenario.launch(SettingsActivity::class.java)
    }

    fun waitFor(text: String, substring: Boolean = true, timeout: Long = 10_000) = try {
        rule.waitUntil(timeout) { rule.onAllNodes(hasText(text, substring)).fetchSemanticsNodes().isNotEmpty() }
    } catch (e: androidx.compose.ui.test.ComposeTimeoutException) {
        throw AssertionError("'$text' not shown in:\n" + rule.onAllNodes(androidx.compose.ui.test.isRoot()).onFirst().printToString(), e)
    }

    fun click(text: String, substring: Boolean = false) = rule.onNodeWithText(text, substring).performScrollTo().performClick()

    fun tab(title: String) = rule.onNodeWithText(title).performClick()
}
