package helium314.keyboard.compat.androidx.compose.ui.graphics

import android.graphics.Bitmap
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.asImageBitmap

/** `ColorKt.RectangleShape`: R8 placement of `RectangleShapeKt.RectangleShape`. */
object ColorKt {
    val RectangleShape: Shape = androidx.compose.ui.graphics.RectangleShape
    fun Color(argb: Long): Color = androidx.compose.ui.graphics.Color(argb)
}

/** The internal class AndroidImageBitmap(bitmap) is what the public `Bitmap.asImageBitmap()` returns. */
fun AndroidImageBitmap(bitmap: Bitmap): ImageBitmap = bitmap.asImageBitmap()

/** JVM `Color.copy-wmQWz5c$default(color, alpha, r, g, b, mask, null)` with only alpha given. */
fun Color.Companion.`copy_wmQWz5c$default`(alpha: Float, color: Color): Color = color.copy(alpha = alpha)

/** The same for a colour given as a packed Long (the JVM form of Color). */
fun Color.Companion.`copy_wmQWz5c$default`(alpha: Float, color: Long): Long = Color(color.toULong()).copy(alpha = alpha).value.toLong()
