package helium314.keyboard.settings.dialogs

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import helium314.keyboard.settings.Setting
import java.util.SortedSet

/** An item of a settings picker list of the app's other screens (not in this tree); a merged bucket names it and no job reaches it. */
class SettingPickerItem(
    val entries: ArrayList<*>, val onChange: () -> Unit, val selected: SortedSet<*>, val currentValue: String, val setting: Setting, val title: String,
) : (LazyItemScope, Int, Composer, Int) -> Unit {
    override fun invoke(scope: LazyItemScope, index: Int, composer: Composer, changed: Int): Unit =
        throw UnsupportedOperationException("a list of screens this tree does not hold")
}
