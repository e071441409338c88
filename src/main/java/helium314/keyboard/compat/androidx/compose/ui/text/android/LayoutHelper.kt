/*
 * Measures the width that styled text with placeholders needs to avoid wrapping; each read of
 * maxIntrinsicWidth builds a new MultiParagraphIntrinsics from the stored arguments, so nothing is
 * cached between reads.
 */
package helium314.keyboard.compat.androidx.compose.ui.text.android

import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.MultiParagraphIntrinsics
import androidx.compose.ui.text.Placeholder
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.Density

/** The internal text-measure helper of background text measuring: its max intrinsic width. */
class LayoutHelper(
    private val text: AnnotatedString, private val style: TextStyle, private val placeholders: List<*>,
    private val density: Density, private val resolver: FontFamily.Resolver,
) {
    /**
     * The list cast is unchecked, so a wrong element type fails only when it is read.
     */
    @Suppress("UNCHECKED_CAST")
    val maxIntrinsicWidth: Float
        get() = MultiParagraphIntrinsics(text, style, placeholders as List<AnnotatedString.Range<Placeholder>>, density, resolver).maxIntrinsicWidth
}
