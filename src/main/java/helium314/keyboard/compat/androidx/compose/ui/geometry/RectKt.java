package helium314.keyboard.compat.androidx.compose.ui.geometry;

import android.util.LongSparseArray;
import android.view.translation.ViewTranslationResponse;

import androidx.compose.ui.contentcapture.AndroidContentCaptureManager;

/**
 * R8 placed compose-ui's private content-capture helper doTranslation on RectKt. The manager's
 * (Kotlin-internal) onVirtualViewTranslationResponses runs it at once on the main thread, where the
 * posted task calls it.
 */
public final class RectKt {
    private RectKt() {}

    @SuppressWarnings("unchecked")
    public static void doTranslation(AndroidContentCaptureManager manager, LongSparseArray response) {
        manager.onVirtualViewTranslationResponses$ui_release(manager, (LongSparseArray<ViewTranslationResponse>) response);
    }
}
