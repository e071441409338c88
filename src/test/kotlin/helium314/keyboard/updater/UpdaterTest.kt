package helium314.keyboard.updater

import android.app.AlertDialog
import android.app.Application
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.Signature
import android.content.pm.SigningInfo
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.test.core.app.ApplicationProvider
import helium314.keyboard.R
import helium314.keyboard.settings.SettingsActivity
import helium314.keyboard.stubs.UpdateStandInServer
import helium314.keyboard.stubs.UpdateStandInServer.Asset
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import sh.calvin.reorderable.download
import studio.beldavan.updater.Download
import studio.beldavan.updater.Release
import studio.beldavan.updater.UpdateActivity
import studio.beldavan.updater.UpdateProvider
import studio.beldavan.updater.Updater
import java.io.File
import java.io.FileNotFoundException

@RunWith(RobolectricTestRunner::class)
class UpdaterTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val appId = app.getString(R.string.camille_update_app_id)
    private val assetName = "android-${app.getString(R.string.camille_update_edition)}-universal-release.apk"
    private val apk = "the new package".toByteArray()
    private val signer = Signature(byteArrayOf(1, 2, 3))
    private lateinit var server: UpdateStandInServer

    @Before
    fun start() {
        // what the system does at process start: create the manifest's provider
        Robolectric.setupContentProvider(UpdateProvider::class.java, "${app.packageName}.app-updater")
        server = UpdateStandInServer(appId).start()
    }

    @After
    fun stop() {
        server.close()
        Updater.instance = null
        Download.current = null
    }

    private fun waitFor(condition: () -> Boolean) {
        repeat(500) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            Thread.sleep(20)
        }
        fail("timed out")
    }

    /** A manual check from the settings screen (its resume may already have started the automatic one). */
    private fun manualCheck(): SettingsActivity {
        val activity = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        Updater.manualCheck(activity)
        assertEquals(app.getString(R.string.camille_update_checking), ShadowToast.getTextOfLatestToast())
        waitFor { !Updater.instance!!.checking }
        return activity
    }

    @Test
    fun providerStartsUpdaterAndManualCheckOffersNewerRelease() {
        assertNotNull("UpdateProvider registers the updater at process start", Updater.instance)
        server.publish("1.1", 2, Asset(assetName, "release", apk))
        val activity = manualCheck()
        val dialog = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        assertEquals(app.getString(R.string.camille_update_available, "1.1"), shadowOf(dialog).message)
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(UpdateActivity::class.java.name, started.component!!.className)
        assertEquals(2L, started.getLongExtra("code", 0))
        assertEquals("https://download.vendor.example/apps/$appId/1.1-2/$assetName", started.getStringExtra("url"))
        assertEquals(UpdateStandInServer.sha256(apk), started.getStringExtra("sha256"))
    }

    @Test
    fun manualCheckSaysUpToDateOrFailed() {
        server.publish("1.0", 1, Asset(assetName, "release", apk))
        manualCheck()
        assertEquals(app.getString(R.string.camille_update_current), ShadowToast.getTextOfLatestToast())
        assertNull(Updater.instance!!.dialog)
        server.close()
        manualCheck()
        assertEquals(app.getString(R.string.camille_update_check_failed), ShadowToast.getTextOfLatestToast())
    }

    private fun archive(version: String, code: Long) = PackageInfo().apply {
        packageName = app.packageName
        versionName = version
        longVersionCode = code
        applicationInfo = ApplicationInfo().apply { minSdkVersion = 21 }
        signingInfo = SigningInfo().also { shadowOf(it).setSignatures(arrayOf(signer)) }
    }

    /** Opens the update screen for release 1.1 (code 2) as the dialog's Download does; [archived] is what the downloaded file parses to. */
    private fun openUpdateScreen(archived: PackageInfo, size: Long = apk.size.toLong(), sha256: String = UpdateStandInServer.sha256(apk)): UpdateActivity {
        server.publish("1.1", 2, Asset(assetName, "release", apk))
        val pm = shadowOf(app.packageManager)
        pm.getInternalMutablePackageInfo(app.packageName).signingInfo = SigningInfo().also { shadowOf(it).setSignatures(arrayOf(signer)) }
        pm.setPackageArchiveInfo(File(app.cacheDir, "app-updater/update.part").absolutePath, archived)
        pm.setCanRequestPackageInstalls(true)
        val intent = Intent(app, UpdateActivity::class.java).putExtra("version", "1.1").putExtra("code", 2L)
            .putExtra("url", "https://download.vendor.example/apps/$appId/1.1-2/$assetName")
            .putExtra("sha256", sha256).putExtra("size", size)
        return Robolectric.buildActivity(UpdateActivity::class.java, intent).setup().get()
    }

    private fun texts(view: View): List<String> = when (view) {
        is TextView -> listOf(view.text.toString())
        is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    @Test
    fun downloadVerifiesAndInstallsThroughProvider() {
        val activity = openUpdateScreen(archive("1.1", 2))
        waitFor { shadowOf(activity).peekNextStartedActivityForResult() != null }
        assertTrue(texts(activity.window.decorView).contains(app.getString(R.string.camille_update_ready)))
        val install = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_INSTALL_PACKAGE, install.action)
        assertTrue(install.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        val served = app.contentResolver.openInputStream(install.data!!)!!.use { it.readBytes() }
        assertEquals(String(apk), String(served))
        // the provider serves that one file, read-only
        val provider = UpdateProvider().apply { attachInfo(app, null) }
        assertThrows(FileNotFoundException::class.java) { provider.openFile(Uri.parse("content://${app.packageName}.camille-updater/update.apk"), "r") }
        assertThrows(FileNotFoundException::class.java) { provider.openFile(install.data!!, "w") }
    }

    @Test
    fun downloadFailsOnWrongSizeChecksumOrPackage() {
        val cases = listOf(
            { openUpdateScreen(archive("1.1", 2), size = apk.size + 1L) },
            { openUpdateScreen(archive("1.1", 2), sha256 = "0".repeat(64)) },
            { openUpdateScreen(archive("1.1", 3)) },
            { openUpdateScreen(archive("1.1", 2).apply { signingInfo = SigningInfo().also { shadowOf(it).setSignatures(arrayOf(Signature(byteArrayOf(9)))) } }) },
        )
        for (case in cases) {
            val activity = case()
            waitFor { Download.current.state == "failed" }
            assertTrue(texts(activity.window.decorView).contains(app.getString(R.string.camille_update_failed)))
            assertTrue(texts(activity.window.decorView).contains(app.getString(R.string.camille_update_retry)))
            assertFalse(File(app.cacheDir, "app-updater/update.apk").exists())
            assertNull(shadowOf(activity).peekNextStartedActivityForResult())
        }
    }

    @Test
    fun releaseSelectionRejectsUntrustedOrOldReleases() {
        fun catalogue(url: String, latest: String = "1.1-2", sha: String = "a".repeat(64)) = JSONObject(
            """{"id":"$appId","latestByPlatform":{"android":"$latest"},"releases":[{"id":"$latest","version":"1.1","assets":[
              {"name":"android-arm64-release.apk","platform":"android","channel":"release","url":"$url/apps/$appId/$latest/android-arm64-release.apk","sha256":"$sha","size":5},
              {"name":"android-universal-release.apk","platform":"android","channel":"release","url":"/apps/$appId/$latest/android-universal-release.apk","sha256":"$sha","size":5}]}]}""")
        val abis = listOf("arm64-v8a")
        val chosen = Release.select(catalogue(""), appId, "", "release", abis, 1)!!
        assertEquals("https://download.vendor.example/apps/$appId/1.1-2/android-arm64-release.apk", chosen.url)
        assertNull(Release.select(catalogue("https://evil.example"), appId, "", "release", abis, 1))
        assertNull(Release.select(catalogue("", sha = "xyz"), appId, "", "release", abis, 1))
        assertNull(Release.select(catalogue(""), appId, "", "release", abis, 2))
        assertNull(Release.select(catalogue(""), "other-app", "", "release", abis, 1))
        assertThrows(IllegalArgumentException::class.java) {
            download(Release("1.1", 2, "https://evil.example/a.apk", "a".repeat(64), 5), File(app.cacheDir, "x"), {})
        }
    }
}
