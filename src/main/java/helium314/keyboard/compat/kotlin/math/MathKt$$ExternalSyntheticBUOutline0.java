package helium314.keyboard.compat.kotlin.math;

import android.util.Log;

/**
 * R8 outlined the update catalogue's rejection notice here: it logs why a release was refused;
 * the caller then returns null.
 */
public final class MathKt$$ExternalSyntheticBUOutline0 {
    private MathKt$$ExternalSyntheticBUOutline0() {}

    public static void m$2(String reason) {
        Log.w("AppUpdater", reason);
    }
}
