package studio.beldavan.updater;

import android.util.Log;

/**
 * The update catalogue's rejection notice: it logs why a release was refused;
 * the caller then returns null.
 */
public final class ReleaseRejection {
    private ReleaseRejection() {}

    public static void log(String reason) {
        Log.w("AppUpdater", reason);
    }
}
