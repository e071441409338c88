/*
 * Builds the download toggle's label from isPulling alone.
 */
package helium314.keyboard.settings

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import helium314.keyboard.compat.androidx.compose.runtime.invokeComposable

/** Label of the Model Wizard's download toggle: says when a download is running. */
class DownloadToggleLabel(
    private val baseModels: SnapshotStateList<String>, private val classId: Int, private val isPulling: MutableState<Boolean>,
) : Function3<RowScope, Composer, Int, Unit> {
    /**
     * Reading isPulling.value inside the composable means the label recomposes whenever a download
     * starts or stops, switching between the two texts.
     */
    override fun invoke(scope: RowScope, composer: Composer, changed: Int) = invokeComposable(composer) {
        Text(if (isPulling.value) "Downloading…" else "Download a model")
    }
}
