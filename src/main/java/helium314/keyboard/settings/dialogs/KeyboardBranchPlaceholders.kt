package helium314.keyboard.settings.dialogs

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import helium314.keyboard.settings.Setting
import java.util.SortedSet

/** PLACEHOLDER for the merge: an item of a settings picker list (reached by no keyboard job). */
class ColorThemePickerDialogItemsDefault4(
    val entries: ArrayList<*>, val onChange: () -> Unit, val selected: SortedSet<*>, val currentValue: String, val setting: Setting, val title: String,
) : (LazyItemScope, Int, Composer, Int) -> Unit {
    override fun invoke(scope: LazyItemScope, index: Int, composer: Composer, changed: Int): Unit =
        throw UnsupportedOperationException("settings branch: list")
}
