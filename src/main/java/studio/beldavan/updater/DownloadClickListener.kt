/*
 * Starts UpdateActivity for the offered release when the download button is pressed, passing
 * version, code, url, sha256 and size as extras.
 */
package studio.beldavan.updater

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent

internal class DownloadClickListener(
    private val activity: Activity,
    private val release: Release
) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) {
        // The locale extra carries all of the activity's configured locales as a comma-separated
        // language tag list.
        activity.startActivity(
            Intent(activity, UpdateActivity::class.java)
                .putExtra("version", release.version)
                .putExtra("code", release.code)
                .putExtra("url", release.url)
                .putExtra("sha256", release.sha256)
                .putExtra("size", release.size)
                .putExtra("locale", activity.resources.configuration.locales.toLanguageTags())
        )
    }
}
