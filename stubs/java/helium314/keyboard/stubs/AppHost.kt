/*
 * Stand-in for the Android host: starts the app under Robolectric as a user would, prints the texts
 * the screen shows and writes a screenshot. Run it with
 *   mvn -B test -Dtest=AppHost [-Dstart=<activity or service class>] [-Daction=<intent action>] [-Dextra.<name>=<value> ...]
 * Without -Dstart it opens the launcher activity. The stand-in servers of stubs/ run meanwhile, on
 * this machine. Extras that are whole numbers are passed as Long, "true"/"false" as Boolean.
 */
package helium314.keyboard.stubs

import android.app.Activity
import android.app.Service
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import androidx.test.core.app.ApplicationProvider
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import studio.beldavan.updater.UpdateProvider
import java.io.File

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
class AppHost {
    @Test
    fun start() {
        val app = ApplicationProvider.getApplicationContext<android.app.Application>()
        // process start: the manifest's providers are created first
        Robolectric.setupContentProvider(UpdateProvider::class.java, "${app.packageName}.app-updater")
        val ai = AiStandInServer()
        app.getSharedPreferences("${app.packageName}_preferences", android.content.Context.MODE_PRIVATE).edit()
            .putString("ollama_url", ai.url).putString("openai_compat_url", ai.url).putString("whisper_url", ai.url).commit()
        ai.use { UpdateStandInServer(app.getString(helium314.keyboard.R.string.camille_update_app_id)).start().use {
            val name = System.getProperty("start")
            val intent = if (name.isNullOrEmpty()) app.packageManager.getLaunchIntentForPackage(app.packageName)!!
            else Intent().setClassName(app, name)
            System.getProperty("action")?.let { intent.action = it }
            System.getProperties().stringPropertyNames().filter { it.startsWith("extra.") }.forEach {
                val value = System.getProperty(it)
                val key = it.removePrefix("extra.")
                when {
                    value.toLongOrNull() != null -> intent.putExtra(key, value.toLong())
                    value == "true" || value == "false" -> intent.putExtra(key, value.toBoolean())
                    else -> intent.putExtra(key, value)
                }
            }
            val cls = Class.forName(intent.component!!.className)
            if (Service::class.java.isAssignableFrom(cls)) {
                // Android binds an input method service rather than starting it, but here every
                // service, a keyboard too, is created and sent one start command with flags 0 and
                // start id 1.
                @Suppress("UNCHECKED_CAST")
                val service = Robolectric.buildService(cls as Class<Service>, intent).create().startCommand(0, 1).get()
                settle()
                println("service ${cls.name} started: $service")
                // a keyboard shows its input view
                (service as? android.inputmethodservice.InputMethodService)?.onCreateInputView()?.let { view ->
                    view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED))
                    // The view was measured just above at a fixed 1080 pixels wide with its height
                    // left free, and is laid out at that size, where Android would size it by the
                    // keyboard's window.
                    view.layout(0, 0, view.measuredWidth, view.measuredHeight)
                    show(view)
                }
                return
            }
            @Suppress("UNCHECKED_CAST")
            val activity = Robolectric.buildActivity(cls as Class<Activity>, intent).setup().get()
            settle()
            println("--- ${cls.name}${if (activity.isFinishing) " (finished)" else ""}")
            show(activity.window.decorView)
        } }
    }

    /** Prints the view tree's texts and writes its screenshot. */
    private fun show(root: View) {
            texts(root).forEach { println("  $it") }
            if (root.width > 0 && root.height > 0) {
                val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
                root.draw(Canvas(bitmap))
                val file = File("target/screenshot.png")
                file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
                println("screenshot: ${file.absolutePath}")
            }
    }

    /**
     * Main-looper time moves ahead in 20 steps of 50 ms, about one simulated second, with short
     * real sleeps between; this is not the same as running until the app is idle.
     */
    private fun settle() = repeat(20) {
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50))
        Thread.sleep(25)
    }

    private fun texts(view: View): List<String> = when {
        view.visibility != View.VISIBLE -> emptyList()
        view is ViewRootForTest -> view.semanticsOwner.getAllSemanticsNodes(false).flatMap { node ->
            listOfNotNull(
                node.config.getOrNull(SemanticsProperties.Text)?.joinToString(" "),
                node.config.getOrNull(SemanticsProperties.EditableText)?.let { "[$it]" },
                node.config.getOrNull(SemanticsProperties.ContentDescription)?.joinToString(" ")?.let { "($it)" },
            )
        }
        view is TextView -> listOf(view.text.toString()).filter { it.isNotEmpty() }
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }
}
