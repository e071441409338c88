/*
 * Gathers the app id, edition, build type, supported ABIs and installed version code, and passes
 * them with the parsed catalogue to Release.select.
 */
package studio.beldavan.updater

import android.content.pm.ApplicationInfo
import android.os.Build
import android.util.Log
import helium314.keyboard.R
import java.util.Arrays
import org.json.JSONObject
import sh.calvin.reorderable.catalogue

// Looks up a matching release off the main thread, then reports the result on the main thread.
internal class UpdaterRunnable(private val updater: Updater) : Runnable {
    override fun run() {
        val app = updater.app
        var release: Release? = null
        var ok = true
        try {
            val id = app.getString(R.string.camille_update_app_id)
            val manifest = JSONObject(catalogue(id))
            val info = app.packageManager.getPackageInfo(app.packageName, 0)
            // Debuggable builds ask for the debug build type, and all others ask for release.
            val build = if (app.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE != 0) "debug" else "release"
            release = Release.select(
                manifest,
                id,
                app.getString(R.string.camille_update_edition),
                build,
                Arrays.asList(*Build.SUPPORTED_ABIS),
                Updater.code(info)
            )
        } catch (e: Exception) {
            // Any exception, such as malformed JSON, leaves release null and ok false, so a manual
            // check shows the failure toast instead of the up-to-date one.
            Log.w("AppUpdater", "Update catalogue check failed; retrying on next foreground entry", e)
            ok = false
        }
        // These are copied into vals so the posted lambda captures fixed values.
        val available = release
        val checked = ok
        Updater.MAIN.post { CheckResultRunnable(updater = updater, release = available, checkSucceeded = checked).run() }
    }
}
