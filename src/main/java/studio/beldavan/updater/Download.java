/*
 * Tracks a single in-flight update download and checks a fetched package before it is accepted.
 * obtain keeps one shared Download in the static current field and reuses it while its release
 * hash matches and its state is not failed. Otherwise it starts a new background job on
 * Updater.IO, which later writes percent and state. That job calls validate on the downloaded
 * file, and validate throws IOException unless the package matches the running app and the chosen
 * release.
 */
package studio.beldavan.updater;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Build;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.HashSet;

public final class Download {
    public final Release release;

    /**
     * percent and state are volatile because the background job writes them while other threads
     * read them; state moves from downloading to verifying and then to ready or failed.
     */
    public volatile int percent;
    public volatile String state = "downloading";
    public WeakReference observer = new WeakReference<>(null);

    public Download(Release release) {
        this.release = release;
    }

    public static Download current;

    public static synchronized Download obtain(Context context, Release release) {
        // A failed download with the same hash is not reused, so calling obtain again retries it;
        // synchronized stops two callers from both replacing current and starting two jobs.
        if (current != null && current.release.sha256.equals(release.sha256)
                && !"failed".equals(current.state)) {
            return current;
        } else {
            current = new Download(release);
            Context app = context.getApplicationContext();
            Updater.IO.execute(new MergedRunnable(current, 0, app));
            return current;
        }
    }

    public static void validate(Context context, File apk, Release release)
            throws PackageManager.NameNotFoundException, IOException {
        PackageManager pm = context.getPackageManager();
        // On API 28 and above signers are read from signingInfo, on older ones from the signatures
        // array; both lookups use the same flag so the two results are comparable.
        int flags = Build.VERSION.SDK_INT >= 28
                ? PackageManager.GET_SIGNING_CERTIFICATES
                : PackageManager.GET_SIGNATURES;
        PackageInfo apkInfo = pm.getPackageArchiveInfo(apk.getAbsolutePath(), flags);
        PackageInfo pkgInfo = pm.getPackageInfo(context.getPackageName(), flags);
        // Rejects an archive that cannot be parsed, belongs to another package, has a version code
        // other than the release's or not above the installed one, has a different version name,
        // or needs a minSdkVersion above this device's.
        if (apkInfo == null || !context.getPackageName().equals(apkInfo.packageName)
                || Updater.code(apkInfo) != release.code
                || Updater.code(apkInfo) <= Updater.code(pkgInfo)
                || !release.version.equals(apkInfo.versionName)
                || apkInfo.applicationInfo == null
                || apkInfo.applicationInfo.minSdkVersion > Build.VERSION.SDK_INT) {
            throw new IOException("Incompatible update");
        }
        Signature[] apkSig = Build.VERSION.SDK_INT >= 28
                ? apkInfo.signingInfo.getApkContentsSigners() : apkInfo.signatures;
        Signature[] pkgSig = Build.VERSION.SDK_INT >= 28
                ? pkgInfo.signingInfo.getApkContentsSigners() : pkgInfo.signatures;
        // Signers are compared as sets, so their order does not matter but every signer must
        // match; a missing or empty list from the archive is rejected.
        if (apkSig == null || pkgSig == null || apkSig.length == 0
                || !new HashSet<>(Arrays.asList(apkSig))
                .equals(new HashSet<>(Arrays.asList(pkgSig)))) {
            throw new IOException("Signing certificate mismatch");
        }
    }
}
