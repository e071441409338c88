package helium314.keyboard.compat.androidx.compose.foundation.shape

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.unit.Dp

/** The file facade RoundedCornerShapeKt, which Kotlin code can't name. */
object RoundedCornerShapeKt {
    val CircleShape = androidx.compose.foundation.shape.CircleShape
    fun RoundedCornerShape_0680j_4(size: Float) = RoundedCornerShape(Dp(size))
}
