/*
 * Holds an immutable download status: a busy flag plus an optional string-resource message.
 */
package helium314.keyboard.settings.preferences

import androidx.annotation.StringRes
import androidx.compose.runtime.Immutable

@Immutable
data class DownloadState(
    val busy: Boolean = false,
    @param:StringRes val message: Int? = null
)
