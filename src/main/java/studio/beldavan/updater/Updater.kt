/*
 * Runs in-app update checks: the single Updater, registered for lifecycle callbacks, queues an
 * UpdaterRunnable on IO whenever the launcher activity resumes, and manualCheck queues one on
 * request. Results come back on MAIN to CheckResultRunnable, which reads and resets the shared
 * foreground, checking, manualCheck and dialog fields. Together, checking and dialog allow at most
 * one check and one dialog at a time.
 */
package studio.beldavan.updater

import android.app.Activity
import android.app.AlertDialog
import android.app.Application
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.widget.Toast
import helium314.keyboard.R
import java.lang.ref.WeakReference
import java.util.concurrent.Executors

class Updater(val app: Application) : Application.ActivityLifecycleCallbacks {
    companion object {
        /**
         * Because there is one worker thread, queued checks run one at a time in the order they
         * were submitted.
         */
        @JvmField val IO = Executors.newSingleThreadExecutor()
        @JvmField val MAIN = Handler(Looper.getMainLooper())

        /**
         * Returns the full version code as a Long: longVersionCode on API 28 and up, and the int
         * versionCode widened below that.
         */
        @Suppress("DEPRECATION")
        @JvmStatic fun code(info: PackageInfo) = if (Build.VERSION.SDK_INT >= 28) info.longVersionCode else info.versionCode.toLong()

        @JvmField var instance: Updater? = null

        fun init(app: Application) {
            if (instance != null) return
            // An empty app id string turns the updater off: no instance is created and no
            // callbacks are registered, so instance stays null.
            if (app.getString(R.string.camille_update_app_id).isEmpty()) return
            val updater = Updater(app)
            instance = updater
            app.registerActivityLifecycleCallbacks(updater)
        }

        fun manualCheck(activity: Activity) {
            if (activity.isFinishing || activity.isDestroyed) return
            // Below API 26 no in-app check runs: the app id is URL-encoded into a query and sent
            // to any ACTION_VIEW handler, with a toast if there is none.
            if (Build.VERSION.SDK_INT < 26) {
                val url = Uri.parse("https://download.updater.example/?q=" + Uri.encode(activity.getString(R.string.camille_update_app_id)))
                val intent = Intent(Intent.ACTION_VIEW, url)
                try { activity.startActivity(intent) } catch (e: ActivityNotFoundException) {
                    Toast.makeText(activity, R.string.camille_update_check_failed, Toast.LENGTH_LONG).show()
                }
                return
            }
            // This creates the instance if needed; with an empty app id, instance stays null and
            // the let block does nothing, not even the toast.
            init(activity.application)
            instance?.let {
                it.foreground = WeakReference(activity)
                it.manualCheck = true
                Toast.makeText(activity, R.string.camille_update_checking, Toast.LENGTH_SHORT).show()
                if (!it.checking) {
                    it.checking = true
                    IO.execute(UpdaterRunnable(it))
                }
            }
        }
    }

    var foreground: WeakReference<Activity?> = WeakReference(null)
    var checking = false
    var available: Release? = null
    var manualCheck = false
    var dialog: AlertDialog? = null

    init {
        app.getSharedPreferences("camille-updater", Context.MODE_PRIVATE).edit()
            .remove("snooze").remove("nextCheck").remove("nextCheckV2").apply()
    }

    override fun onActivityStarted(activity: Activity) = Unit
    override fun onActivityStopped(activity: Activity) = Unit
    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) = Unit
    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) = Unit
    override fun onActivityDestroyed(activity: Activity) = Unit

    override fun onActivityResumed(activity: Activity) {
        val launch: Intent = app.packageManager.getLaunchIntentForPackage(app.packageName) ?: return
        // Only the activity that the launch intent targets starts automatic checks, and if the
        // package has no launch intent, none ever run.
        if (activity.componentName != launch.component) return
        foreground = WeakReference(activity)
        if (checking || dialog != null) return
        checking = true
        IO.execute(UpdaterRunnable(this))
    }

    override fun onActivityPaused(activity: Activity) {
        if (foreground.get() !== activity) return
        foreground.clear()
        dialog?.let { it.dismiss(); dialog = null }
    }
}
