package helium314.keyboard.compat.kotlin.math

import androidx.compose.runtime.Composer
import androidx.compose.ui.graphics.painter.Painter
import helium314.keyboard.compat.androidx.compose.runtime.invokeComposable

/** R8 placed `painterResource(id, composer, changed)` on kotlin.math.MathKt; called as (id, changed, composer). */
object MathKt {
    fun painterResource(id: Int, changed: Int, composer: Composer): Painter =
        invokeComposable(composer) { androidx.compose.ui.res.painterResource(id) }
}
