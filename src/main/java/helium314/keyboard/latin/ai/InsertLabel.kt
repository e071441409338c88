/*
 * Draws composable row content as one 13sp label picked by mode. In selection mode it shows
 * selectedText, or the insert-selection string when that is null. Otherwise it shows insertText,
 * or the insert string when that is null. Each mode and each null check opens its own replace
 * group, so group positions stay stable as the inputs change.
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

class InsertLabel(private val selectedText: String?, private val insertText: String?, private val selectionMode: Boolean) : (RowScope, ComposerImpl, Int) -> Unit {
    override fun invoke(receiver: RowScope, composer: ComposerImpl, changed: Int) {
        if (composer.shouldExecute(changed and 1, (changed and 17) != 16)) {
            // For example, with selectionMode true and selectedText "abc", the outer and inner
            // groups open and close and the label is "abc". With selectedText null, the label is
            // the resource string.
            val label = if (selectionMode) {
                composer.startReplaceGroup(-1853744884)
                if (selectedText == null) {
                    composer.startReplaceGroup(78750071)
                    stringResource(R.string.ai_result_insert_selection, composer).also { composer.end(false) }
                } else {
                    // This group is opened and closed at once with no content, so the branch that
                    // has its text supplied still adds the same group nesting as the resource
                    // branch.
                    composer.startReplaceGroup(78749110)
                    composer.end(false)
                    selectedText
                }.also { composer.end(false) }
            } else {
                composer.startReplaceGroup(-1853594689)
                if (insertText == null) {
                    composer.startReplaceGroup(78754637)
                    stringResource(R.string.ai_result_insert, composer).also { composer.end(false) }
                } else {
                    composer.startReplaceGroup(78753955)
                    composer.end(false)
                    insertText
                }.also { composer.end(false) }
            }
            // Both branches have closed their inner and outer groups by this point, so the Text
            // call runs at the composable's top level.
            TextKt.Text_Nvy7gAk(label, null, 0L, 13.sp, null, null, null, 0L, null, 0L, 2, false, 1, 0, null, composer, 24576, 24960, 241646)
        } else {
            composer.skipToGroupEnd()
        }
    }
}
