/*
 * Wraps two calls that exist only from API 28, so callers must check the SDK level first; the
 * input method switch passes false and returns whether it switched.
 */
package studio.beldavan.updater

import android.inputmethodservice.InputMethodService
import android.os.Build
import android.widget.TextView
import androidx.annotation.RequiresApi

internal object UpdaterApiHelper {
    @RequiresApi(Build.VERSION_CODES.P)
    fun setAccessibilityHeading(view: TextView) { view.isAccessibilityHeading = true }

    @RequiresApi(Build.VERSION_CODES.P)
    fun switchToNextInputMethod(service: InputMethodService): Boolean = service.switchToNextInputMethod(false)
}
