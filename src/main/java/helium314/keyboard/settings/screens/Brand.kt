/*
 * Defines the app's accent colour and gradient, plus composable helpers that build Material 3
 * button, slider and text field colours, a full-width card and a bold header from that colour.
 * BrandColorsKt exposes the same composables as plain functions that take a Composer and run the
 * composable through invokeComposable. Helpers that return a colour convert Color's packed value
 * to a Long.
 */
package helium314.keyboard.settings.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.ButtonColors
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.SliderColors
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextFieldColors
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.runtime.currentComposer
import helium314.keyboard.compat.androidx.compose.runtime.ComposableCasts
import helium314.keyboard.compat.androidx.compose.runtime.invokeComposable

/** The app's accent colours. */
val BrandTeal = Color(0xFF00796B)
/**
 * A horizontal gradient whose first stop has the same value as BrandTeal and whose second stop is
 * a different colour.
 */
val BrandGradient: Brush = Brush.horizontalGradient(listOf(Color(0xFF00796B), Color(0xFF004D40)))

/** The accent colour, as the keyboard and chat screens read it. */
@Composable
fun brandTeal(): Color = BrandTeal

/** [brandTeal] for compiled callers: the colour packed in a Long, the JVM form of Color. */
fun brandTeal(composer: androidx.compose.runtime.Composer): Long = invokeComposable(composer) { brandTeal() }.value.toLong()

/**
 * Filled buttons get BrandTeal behind white content. Their disabled colours keep the Material
 * defaults.
 */
@Composable
fun brandButtonColors(): ButtonColors = ButtonDefaults.buttonColors(containerColor = BrandTeal, contentColor = Color.White)

/**
 * Only the content colour is changed, so the outline keeps its default colour.
 */
@Composable
fun brandOutlinedButtonColors(): ButtonColors = ButtonDefaults.outlinedButtonColors(contentColor = BrandTeal)

/**
 * This comes from the theme rather than BrandTeal, so it follows the active colour scheme.
 */
@Composable
fun brandSurfaceVariant(): Color = MaterialTheme.colorScheme.surfaceVariant

/**
 * Only the thumb and the active track are tinted; the inactive track keeps its default colour.
 */
@Composable
fun brandSliderColors(): SliderColors = SliderDefaults.colors(thumbColor = BrandTeal, activeTrackColor = BrandTeal)

/**
 * Only the focused border, focused label and cursor take the given colour; unfocused fields keep
 * the defaults.
 */
@Composable
fun brandOutlinedTextFieldColors(color: Color): TextFieldColors =
    OutlinedTextFieldDefaults.colors(focusedBorderColor = color, focusedLabelColor = color, cursorColor = color)

/**
 * A null modifier is treated as an empty Modifier.
 */
@Composable
fun BrandCard(modifier: Modifier? = null, content: @Composable ColumnScope.() -> Unit) {
    // The caller's modifier comes first, and the 12dp and 6dp padding sits outside the card
    // surface, so stacked cards end up 12dp apart (6 + 6).
    Card(
        modifier = (modifier ?: Modifier).fillMaxWidth().padding(horizontal = 12.dp, vertical = 6.dp),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceContainerLow),
    ) {
        // The 16dp inner padding surrounds the caller's content, which runs in the Column's scope.
        androidx.compose.foundation.layout.Column(Modifier.padding(16.dp), content = content)
    }
}

@Composable
fun BrandHeader(title: String) {
    // Always BrandTeal, whatever the theme's colours are.
    Text(
        title, color = BrandTeal, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.headlineSmall,
        modifier = Modifier.padding(horizontal = 16.dp, vertical = 12.dp),
    )
}

/** The compiled forms of the brand composables, called with the caller's composer. */
object BrandColorsKt {
    /**
     * The changed flags are not passed on.
     */
    @Suppress("UNUSED_PARAMETER")
    fun BrandHeader(title: String, composer: androidx.compose.runtime.Composer, changed: Int) =
        invokeComposable(composer) { BrandHeader(title) }

    /**
     * The content arrives untyped and is cast to a three-argument function, then called with the
     * card's ColumnScope, the current composer and 0 as its flags.
     */
    @Suppress("UNUSED_PARAMETER", "UNCHECKED_CAST")
    fun BrandCard(modifier: Modifier?, content: Any, composer: androidx.compose.runtime.Composer, changed: Int) =
        invokeComposable(composer) { BrandCard(modifier) { ComposableCasts.function3(content).invoke(this, currentComposer, 0) } }

    /**
     * Packed into a Long in the same way as brandTeal.
     */
    fun brandSurfaceVariant(composer: androidx.compose.runtime.Composer): Long =
        invokeComposable(composer) { brandSurfaceVariant() }.value.toLong()

    fun brandOutlinedButtonColors(composer: androidx.compose.runtime.Composer): ButtonColors =
        invokeComposable(composer) { brandOutlinedButtonColors() }

    fun brandButtonColors(composer: androidx.compose.runtime.Composer): ButtonColors =
        invokeComposable(composer) { brandButtonColors() }

    /**
     * The name is fully qualified because an unqualified brandTeal(composer) here would resolve to
     * this member and call itself.
     */
    fun brandTeal(composer: androidx.compose.runtime.Composer): Long = helium314.keyboard.settings.screens.brandTeal(composer)
}
