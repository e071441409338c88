/*
 * Shows an update screen for a release described by intent extras, follows a Download job through
 * its states, and hands the finished package to the system installer. onCreate checks the extras,
 * builds the layout in code and obtains the job. onResume registers the activity as the job's weak
 * observer and redraws, and onPause drops that registration. render turns the job's state string
 * into visible widgets and may start install once. install either opens the unknown-sources
 * permission screen or launches the installer with a content URI, and two flags that survive
 * recreation keep this from repeating.
 */
package studio.beldavan.updater

import android.app.Activity
import android.content.ClipData
import android.content.Intent
import android.content.res.Configuration
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.LocaleList
import android.provider.Settings
import android.view.ContextThemeWrapper
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.TextView
import helium314.keyboard.R
import java.lang.ref.WeakReference

class UpdateActivity: Activity() {
    private var job: Download? = null
    /**
     * Set when install sent the user to the permission settings; render uses it to keep showing
     * the permission message while the permission is still missing.
     */
    private var permissionRequested = false
    /**
     * Stops render from launching install on every redraw; onActivityResult clears it after
     * permission is granted so the next render retries automatically.
     */
    private var installationAttempted = false
    private lateinit var status: TextView
    private lateinit var progress: ProgressBar
    private lateinit var action: Button
    /**
     * Context used for all views and strings; it is the activity itself unless a non-empty
     * "locale" extra overrides the language.
     */
    private lateinit var localized: ContextThemeWrapper

    override fun onCreate(state: Bundle?) {
        super.onCreate(state)
        if (state != null) {
            permissionRequested = state.getBoolean("permissionRequested")
            installationAttempted = state.getBoolean("installationAttempted")
        }
        localized = this
        intent.getStringExtra("locale")?.let { tag ->
            if (tag.isNotEmpty()) {
                val configuration = Configuration(resources.configuration)
                configuration.setLocales(LocaleList.forLanguageTags(tag))
                // Wraps the locale-specific context in a light Material theme so views built from
                // it get both the language and the theme.
                localized = ContextThemeWrapper(createConfigurationContext(configuration), android.R.style.Theme_Material_Light_NoActionBar)
            }
        }
        val release = Release(
            intent.getStringExtra("version"),
            intent.getLongExtra("code", 0L),
            intent.getStringExtra("url"),
            intent.getStringExtra("sha256"),
            intent.getLongExtra("size", 0L),
        )
        // A missing URL or hash, or a non-positive size or code, closes the screen before any
        // layout or download exists; a null version is accepted.
        if (release.url == null || release.sha256 == null || release.size <= 0L || release.code <= 0L) {
            finish()
            return
        }
        // 24 dp in pixels, e.g. 48 px at density 2.0.
        val padding = (resources.displayMetrics.density * 24f).toInt()
        val content = LinearLayout(localized).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(padding, padding, padding, padding)
            // Adds the system bar insets to the base padding so the content clears the bars, and
            // returns the insets unconsumed.
            setOnApplyWindowInsetsListener { view, insets ->
                view.setPadding(
                    insets.systemWindowInsetLeft + padding,
                    insets.systemWindowInsetTop + padding,
                    insets.systemWindowInsetRight + padding,
                    insets.systemWindowInsetBottom + padding,
                )
                insets
            }
            addView(TextView(localized).apply {
                setText(R.string.camille_update_title)
                textSize = 24f
                if (Build.VERSION.SDK_INT >= 28) {
                    isAccessibilityHeading = true
                }
            })
            status = TextView(localized).apply {
                textSize = 18f
                setPadding(0, padding, 0, padding)
            }
            addView(status)
            progress = ProgressBar(localized, null, android.R.attr.progressBarStyleHorizontal).apply {
                max = 100
            }
            addView(progress)
            action = Button(localized).apply {
                // Keeps the button at least 48 dp tall as a touch target.
                minHeight = (resources.displayMetrics.density * 48f).toInt()
            }
            addView(action)
            addView(Button(localized).apply {
                setText(R.string.camille_update_later)
                setOnClickListener { finish() }
            })
        }
        setContentView(ScrollView(localized).apply {
            isFillViewport = true
            addView(content)
        })
        // The observer is not set here; onResume, which follows onCreate, registers it.
        job = Download.obtain(this, release)
        action.setOnClickListener {
            // In the failed state the button retries: it obtains a new job and registers itself at
            // once, since onResume will not run again.
            if ("failed" == job?.state) {
                job = Download.obtain(this, release)
                job!!.observer = WeakReference(this)
                render()
            } else install()
        }
    }

    override fun onResume() {
        super.onResume()
        job?.let {
            it.observer = WeakReference(this)
            render()
        }
    }

    override fun onPause() {
        job?.let {
            // Clears only if the reference still points at this instance, leaving any other
            // registration in place.
            if (it.observer.get() === this) it.observer.clear()
        }
        super.onPause()
    }

    override fun onSaveInstanceState(state: Bundle) {
        state.putBoolean("permissionRequested", permissionRequested)
        state.putBoolean("installationAttempted", installationAttempted)
        super.onSaveInstanceState(state)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only a return from the permission screen with the permission now granted resets the
        // flag, so the following render installs again by itself.
        if (
            requestCode == PERMISSION_REQUEST
            && packageManager.canRequestPackageInstalls()
        ) installationAttempted = false
    }

    fun render() {
        // Once the activity is finishing or destroyed, a redraw does nothing.
        if (isFinishing || isDestroyed) return
        job?.let { current ->
            val ready = "ready" == current.state
            val failed = "failed" == current.state
            progress.visibility = if (ready || failed) View.GONE else View.VISIBLE
            progress.progress = current.percent
            // Verification has no percentage, so the bar spins instead.
            progress.isIndeterminate = "verifying" == current.state
            action.visibility = if (ready || failed) View.VISIBLE else View.GONE
            action.setText(if (failed) R.string.camille_update_retry else R.string.camille_update_install)
            if (ready) status.setText(
                if (!permissionRequested || packageManager.canRequestPackageInstalls())
                    R.string.camille_update_ready
                else R.string.camille_update_permission
            )
            else if (failed) status.setText(R.string.camille_update_failed)
            else if ("verifying" == current.state) status.setText(R.string.camille_update_verifying)
            else status.text = localized.getString(R.string.camille_update_downloading, current.percent)
            // Runs install at most once per attempt; after that the user must press the button.
            if (ready && !installationAttempted) install()
        }
    }

    fun install() {
        // Set before the try so that even a failed launch does not make render call install again.
        installationAttempted = true
        try {
            if (!packageManager.canRequestPackageInstalls()) {
                permissionRequested = true
                status.setText(R.string.camille_update_permission)
                startActivityForResult(
                    Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:$packageName")),
                    PERMISSION_REQUEST,
                )
            } else {
                // The package is served through a content URI under this app's own authority; the
                // read flag and the clip data let the installer open it.
                val apkUri = Uri.parse("content://$packageName.app-updater/update.apk")
                startActivityForResult(Intent(Intent.ACTION_INSTALL_PACKAGE)
                    .setDataAndType(apkUri, "application/vnd.android.package-archive")
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                    .putExtra(Intent.EXTRA_RETURN_RESULT, true)
                    .apply {
                        clipData = ClipData.newRawUri("APK", apkUri)
                    }, INSTALL_REQUEST)
            }
        } catch (e: RuntimeException) {
            // A launch that throws, such as when no activity handles the intent, leaves a failure
            // message instead of crashing.
            status.setText(R.string.camille_update_install_failed)
        }
    }

    companion object {
        /**
         * Request codes that tell the two results apart in onActivityResult.
         */
        private const val INSTALL_REQUEST = 81
        private const val PERMISSION_REQUEST = 82
    }
}
