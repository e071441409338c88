package helium314.keyboard.settings

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composer
import helium314.keyboard.compat.androidx.compose.runtime.invokeComposable

/** A button's label showing the given text (5: a preset's model). */
class ButtonTextLabel(private val text: String, private val kind: Int) : (RowScope, Composer, Int) -> Unit {
    override fun invoke(scope: RowScope, composer: Composer, changed: Int) = invokeComposable(composer) { Text(text) }
}
