/*
 * Draws composable row content as a single 13sp text label. It shows the cancel string when cancel
 * is true and the close string otherwise. The string lookup sits in a replace group with a
 * different key for each label, so the composer treats the two labels as separate groups when
 * cancel changes.
 */
package helium314.keyboard.latin.ai

import androidx.compose.foundation.layout.RowScope
import helium314.keyboard.compat.androidx.compose.material3.TextKt
import helium314.keyboard.compat.androidx.compose.runtime.ComposerImpl
import helium314.keyboard.compat.androidx.compose.runtime.end
import helium314.keyboard.compat.androidx.compose.runtime.shouldExecute
import helium314.keyboard.compat.androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.sp

import helium314.keyboard.R

class CancelOrCloseLabel(private val cancel: Boolean) : (RowScope, ComposerImpl, Int) -> Unit {
    override fun invoke(receiver: RowScope, composer: ComposerImpl, changed: Int) {
        // When shouldExecute reports that nothing needs redoing, the else branch skips to the
        // group end and draws nothing new.
        if (composer.shouldExecute(changed and 1, (changed and 17) != 16)) {
            val groupKey = if (cancel) -1534837301 else -1534835798
            val label = if (cancel) R.string.ai_result_cancel else R.string.ai_result_close
            composer.startReplaceGroup(groupKey)
            val text = stringResource(label, composer)
            // This closes the replace group opened above; each startReplaceGroup must be matched
            // by one end.
            composer.end(false)
            TextKt.Text_Nvy7gAk(
                text,
                null, 0L, 13.sp,
                null, null, null,
                0L, null, 0L, 2, false,
                1, 0, null,
                composer, 24576, 24960, 241646
            )
        } else {
            composer.skipToGroupEnd()
        }
    }
}
