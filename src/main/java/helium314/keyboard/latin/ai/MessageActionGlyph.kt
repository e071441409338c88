/*
 * Renders a single character for a message action as a composable function object. The composer
 * calls invoke with its change flags, and classId picks one of three characters. The code reads
 * the current titleMedium style from the typography composition local and passes the character,
 * the stored color and that style to the Text composable. When the flags allow skipping, it skips
 * the group instead of emitting anything.
 */
package helium314.keyboard.latin.ai

import helium314.keyboard.compat.androidx.compose.material3.TextKt
import androidx.compose.material3.Typography
import helium314.keyboard.compat.androidx.compose.material3.TypographyKt
import helium314.keyboard.compat.androidx.compose.runtime.ComposerImpl
import helium314.keyboard.compat.androidx.compose.runtime.shouldExecute
import androidx.compose.ui.text.TextStyle

/** Draws one of three symbols in the given color with titleMedium style, chosen by classId. */
class MessageActionGlyph(
    private val color: Long,
    private val classId: Int
) : Function2<ComposerImpl, Int, Unit> {
    /**
     * classId 0 and 1 each select their own character, and any other value, negatives included,
     * falls through to the else branch.
     */
    override fun invoke(composer: ComposerImpl, changed: Int) {
        when (classId) {
            0 -> {
                // The body runs unless the low bits of changed report nothing changed.
                if (composer.shouldExecute(changed and 1, (changed and 3) != 2)) {
                    // The style is read from the composition on each executed call, so the glyph
                    // follows whatever typography an enclosing provider currently supplies.
                    val titleMedium: TextStyle =
                        (composer.consume(TypographyKt.LocalTypography) as Typography).titleMedium
                    TextKt.Text_Nvy7gAk(
                        "\u21a9", null, color, 0L, null, null, null, 0L, null, 0L, 0, false, 0, 0,
                        titleMedium, composer, 6, 0, 131066
                    )
                } else {
                    // Skipping keeps the group from the previous composition, so the character
                    // drawn last stays on screen unchanged.
                    composer.skipToGroupEnd()
                }
            }
            1 -> {
                if (composer.shouldExecute(changed and 1, (changed and 3) != 2)) {
                    val titleMedium: TextStyle =
                        (composer.consume(TypographyKt.LocalTypography) as Typography).titleMedium
                    TextKt.Text_Nvy7gAk(
                        "\u2398", null, color, 0L, null, null, null, 0L, null, 0L, 0, false, 0, 0,
                        titleMedium, composer, 6, 0, 131066
                    )
                } else {
                    composer.skipToGroupEnd()
                }
            }
            else -> {
                if (composer.shouldExecute(changed and 1, (changed and 3) != 2)) {
                    val titleMedium: TextStyle =
                        (composer.consume(TypographyKt.LocalTypography) as Typography).titleMedium
                    TextKt.Text_Nvy7gAk(
                        "\u21bb", null, color, 0L, null, null, null, 0L, null, 0L, 0, false, 0, 0,
                        titleMedium, composer, 6, 0, 131066
                    )
                } else {
                    composer.skipToGroupEnd()
                }
            }
        }
    }
}
