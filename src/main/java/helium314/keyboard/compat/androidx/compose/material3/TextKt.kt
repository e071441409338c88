package helium314.keyboard.compat.androidx.compose.material3

import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.Text
import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.TextUnitType
import helium314.keyboard.compat.androidx.compose.runtime.invokeComposable

/**
 * material3 1.4.0 `TextKt.Text-Nvy7gAk(text, modifier, color, autoSize, fontSize, fontStyle, fontWeight,
 * fontFamily, letterSpacing, textDecoration, textAlign, lineHeight, overflow, softWrap, maxLines, minLines,
 * onTextLayout, style, Composer, changed, changed1, default)`, as the call sites spell it: 15 value
 * arguments (autoSize, textAlign and onTextLayout are left out; the call sites always mark them default),
 * Color/TextUnit as packed Longs (fontSize as a TextUnit where the source wrote `13.sp`).
 *
 * `default` is the compiled `$default` mask, indexed by the real parameter position (0 = text ... 17 = style);
 * a set bit selects the parameter's declared default (values from the material3 API reference).
 * `changed`/`changed1` only drive skipping inside Text: the plugin recomputes them for the real call.
 */
object TextKt {
    @Suppress("UNUSED_PARAMETER")
    fun Text_Nvy7gAk(
        text: String, modifier: Modifier?, color: Long, fontSize: TextUnit,
        fontStyle: FontStyle?, fontWeight: FontWeight?, fontFamily: FontFamily?,
        letterSpacing: Long, textDecoration: TextDecoration?, lineHeight: Long,
        overflow: Int, softWrap: Boolean, maxLines: Int, minLines: Int, style: TextStyle?,
        composer: Composer, changed: Int, changed1: Int, default: Int,
    ) {
        fun dflt(index: Int) = default and (1 shl index) != 0
        // parameters the call sites never pass must be defaulted
        require(dflt(3) && dflt(10) && dflt(16)) { "autoSize/textAlign/onTextLayout given (mask=$default)" }
        invokeComposable(composer) {
            Text(
                text = text,
                modifier = if (dflt(1)) Modifier else modifier!!,
                color = if (dflt(2)) Color.Unspecified else Color(color.toULong()),
                fontSize = if (dflt(4)) TextUnit.Unspecified else fontSize,
                fontStyle = if (dflt(5)) null else fontStyle,
                fontWeight = if (dflt(6)) null else fontWeight,
                fontFamily = if (dflt(7)) null else fontFamily,
                letterSpacing = if (dflt(8)) TextUnit.Unspecified else unpackTextUnit(letterSpacing),
                textDecoration = if (dflt(9)) null else textDecoration,
                lineHeight = if (dflt(11)) TextUnit.Unspecified else unpackTextUnit(lineHeight),
                overflow = if (dflt(12)) TextOverflow.Clip else textOverflow(overflow),
                softWrap = if (dflt(13)) true else softWrap,
                maxLines = if (dflt(14)) Int.MAX_VALUE else maxLines,
                minLines = if (dflt(15)) 1 else minLines,
                style = if (dflt(17)) LocalTextStyle.current else style!!,
            )
        }
    }

    /** The same with fontSize as a packed Long (call sites that leave it default pass 0L). */
    fun Text_Nvy7gAk(
        text: String, modifier: Modifier?, color: Long, fontSize: Long,
        fontStyle: FontStyle?, fontWeight: FontWeight?, fontFamily: FontFamily?,
        letterSpacing: Long, textDecoration: TextDecoration?, lineHeight: Long,
        overflow: Int, softWrap: Boolean, maxLines: Int, minLines: Int, style: TextStyle?,
        composer: Composer, changed: Int, changed1: Int, default: Int,
    ) = Text_Nvy7gAk(text, modifier, color, unpackTextUnit(fontSize), fontStyle, fontWeight, fontFamily, letterSpacing, textDecoration,
        lineHeight, overflow, softWrap, maxLines, minLines, style, composer, changed, changed1, default)

    /** Call sites that pass the colour as a Color (and fontSize packed). */
    fun Text_Nvy7gAk(
        text: String, modifier: Modifier?, color: Color, fontSize: Long,
        fontStyle: FontStyle?, fontWeight: FontWeight?, fontFamily: FontFamily?,
        letterSpacing: Long, textDecoration: TextDecoration?, lineHeight: Long,
        overflow: Int, softWrap: Boolean, maxLines: Int, minLines: Int, style: TextStyle?,
        composer: Composer, changed: Int, changed1: Int, default: Int,
    ) = Text_Nvy7gAk(text, modifier, color.value.toLong(), unpackTextUnit(fontSize), fontStyle, fontWeight, fontFamily, letterSpacing,
        textDecoration, lineHeight, overflow, softWrap, maxLines, minLines, style, composer, changed, changed1, default)

    /** TextUnit's packed Long: unit type in bits 32..39 (1 = Sp, 2 = Em), float bits in the low word. */
    private fun unpackTextUnit(packed: Long): TextUnit = when (packed and 0xFF_0000_0000L) {
        0x1_0000_0000L -> TextUnit(Float.fromBits(packed.toInt()), TextUnitType.Sp)
        0x2_0000_0000L -> TextUnit(Float.fromBits(packed.toInt()), TextUnitType.Em)
        else -> TextUnit.Unspecified
    }

    /** TextOverflow is a value class over Int whose constructor is internal; its hashCode is the Int. */
    private fun textOverflow(value: Int): TextOverflow =
        listOf(TextOverflow.Clip, TextOverflow.Ellipsis, TextOverflow.Visible, TextOverflow.StartEllipsis, TextOverflow.MiddleEllipsis)
            .first { it.hashCode() == value }
}
