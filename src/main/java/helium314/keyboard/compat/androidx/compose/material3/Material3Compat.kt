package helium314.keyboard.compat.androidx.compose.material3

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.material3.ButtonColors
import androidx.compose.material3.ButtonElevation
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Typography
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.unit.Dp
import androidx.compose.runtime.currentComposer
import helium314.keyboard.compat.androidx.compose.runtime.ComposableCasts
import helium314.keyboard.compat.androidx.compose.runtime.invokeComposable
import androidx.compose.material3.SliderColors
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.TextFieldColors
import androidx.compose.ui.text.TextStyle

/** Colours arrive as packed Longs (the JVM form of Color). */
internal fun color(packed: Long) = Color(packed.toULong())

/**
 * The call sites read `(composer.consume(ColorSchemeKt.LocalColorScheme) as ColorScheme).error` into a Long
 * (the JVM form of Color): the marker below is consumed through [consume], which hands out this view of the
 * real ColorScheme with packed colours.
 */
class ColorScheme(private val scheme: androidx.compose.material3.ColorScheme) {
    val error: Long get() = scheme.error.value.toLong()
    val onSurface: Long get() = scheme.onSurface.value.toLong()
}

object ColorSchemeKt {
    object LocalColorScheme
}

fun Composer.consume(@Suppress("UNUSED_PARAMETER") local: ColorSchemeKt.LocalColorScheme): ColorScheme =
    ColorScheme(consume(Material3Bridge.localColorScheme()))

/** R8 merged several material3 facades (Divider, Button, …) into BadgeKt. A `default` bit picks the parameter's default. */
object BadgeKt {
    /** IconButtonKt.IconButton, see [Material3Bridge.IconButton]. */
    fun IconButton(onClick: Function0<Unit>, modifier: Modifier?, enabled: Boolean, colors: androidx.compose.material3.IconButtonColors?,
                   interactionSource: Any?, content: Function2<*, *, *>, composer: Composer, changed: Int, default: Int) =
        Material3Bridge.IconButton(onClick, modifier, enabled, colors, interactionSource, content, composer, changed, default)

    fun TextButton(onClick: Function0<*>, modifier: Modifier?, enabled: Boolean, shape: androidx.compose.ui.graphics.Shape?,
                   colors: androidx.compose.material3.ButtonColors?, elevation: androidx.compose.material3.ButtonElevation?,
                   content: Function3<*, *, *, *>, composer: Composer, changed: Int, default: Int) =
        Material3Bridge.TextButton(onClick, modifier, enabled, shape, colors, elevation, content, composer, changed, default)

    /** MaterialTheme.typography / colorScheme read with the call site's composer. */
    fun getTypography(composer: Composer): Typography = composer.consume(TypographyKt.LocalTypography)
    fun getColorScheme(composer: Composer): ColorScheme = composer.consume(ColorSchemeKt.LocalColorScheme)

    @Suppress("UNUSED_PARAMETER")
    fun HorizontalDivider_9IZ8Weo(modifier: Modifier, thickness: Float, color: Long, composer: Composer, changed: Int, default: Int) =
        invokeComposable(composer) {
            if (default and 2 != 0) HorizontalDivider(modifier, color = color(color)) else HorizontalDivider(modifier, Dp(thickness), color(color))
        }

    /** OutlinedButton(onClick, modifier, enabled, shape, colors, elevation, border, content); contentPadding/interactionSource default. */
    @Suppress("UNUSED_PARAMETER")
    fun OutlinedButton(
        onClick: () -> Unit, modifier: Modifier?, enabled: Boolean, shape: Shape, colors: ButtonColors, elevation: ButtonElevation?,
        border: BorderStroke?, content: Any, composer: Composer, changed: Int, default: Int,
    ) = invokeComposable(composer) {
        require(default and 0b1000000 != 0) { "border given (mask=$default)" }
        OutlinedButton(
            onClick, if (default and 2 != 0) Modifier else modifier!!, enabled = if (default and 4 != 0) true else enabled,
            shape = shape, colors = colors, elevation = elevation, content = { ComposableCasts.function3(content).invoke(this, currentComposer, 0) },
        )
    }

    /** Button(onClick, modifier, enabled, shape, colors, elevation, border, contentPadding, content). */
    @Suppress("UNUSED_PARAMETER")
    fun Button(
        onClick: () -> Unit, modifier: Modifier?, enabled: Boolean, shape: Shape, colors: ButtonColors, elevation: ButtonElevation?,
        border: BorderStroke?, contentPadding: PaddingValues?, content: Any, composer: Composer, changed: Int, default: Int,
    ) = invokeComposable(composer) {
        androidx.compose.material3.Button(
            onClick, if (default and 2 != 0) Modifier else modifier!!, enabled = if (default and 4 != 0) true else enabled,
            shape = shape, colors = colors, content = { ComposableCasts.function3(content).invoke(this, currentComposer, 0) },
        )
    }
}

object ProgressIndicatorKt {
    /** CircularProgressIndicator(modifier, color, strokeWidth, trackColor, strokeCap, gapSize); the last three keep their defaults. */
    @Suppress("UNUSED_PARAMETER")
    fun CircularProgressIndicator_4lLiAd8(
        modifier: Modifier, color: Long, strokeWidth: Float, trackColor: Long, strokeCap: Int, gapSize: Float, composer: Composer, changed: Int,
    ) = invokeComposable(composer) { CircularProgressIndicator(modifier, color(color), Dp(strokeWidth)) }
}

object ScaffoldKt {
    /** Scaffold(modifier, topBar, bottomBar, snackbarHost, fab, fabPosition, containerColor, contentColor, insets, content): the call sites give insets and content only (mask 255). */
    @Suppress("UNUSED_PARAMETER")
    fun Scaffold_TvnljyQ(
        modifier: Modifier?, topBar: Any?, bottomBar: Any?, snackbarHost: Any?, fab: Any?, fabPosition: Int, containerColor: Long,
        contentColor: Long, contentWindowInsets: WindowInsets, content: Any, composer: Composer, changed: Int, default: Int,
    ) = invokeComposable(composer) {
        require(default == 255) { "only insets and content are supported (mask=$default)" }
        Scaffold(contentWindowInsets = contentWindowInsets) { ComposableCasts.function3(content).invoke(it, currentComposer, 0) }
    }
}

/** R8 placed SliderKt.Slider here; see [Material3Bridge.Slider]. */
object SliderKt {
    fun Slider(value: Float, onValueChange: Function1<*, *>, modifier: Modifier?, enabled: Boolean, range: ClosedFloatingPointRange<Float>,
               steps: Int, onValueChangeFinished: Function0<*>, colors: SliderColors, interactionSource: Any?, composer: Composer, changed: Int, default: Int) =
        Material3Bridge.Slider(value, onValueChange, modifier, enabled, range, steps, onValueChangeFinished, colors, interactionSource, composer, changed, default)
}

/** `SliderDefaults.colors-q0g_0yA(thumbColor, activeTrackColor, ...)` with the two colours given (packed Longs), the rest defaulted. */
object SliderDefaults {
    @Suppress("UNUSED_PARAMETER")
    fun colors_q0g_0yA(thumbColor: Long, activeTrackColor: Long, unused: Long, composer: Composer, changed: Int): SliderColors =
        invokeComposable(composer) { androidx.compose.material3.SliderDefaults.colors(thumbColor = Color(thumbColor.toULong()), activeTrackColor = Color(activeTrackColor.toULong())) }
}


/** IconKt.Icon-ww6aTOc(painter, contentDescription, modifier, tint) as the call sites spell it. */
object IconKt {
    @Suppress("UNUSED_PARAMETER")
    fun Icon_ww6aTOc_2(painter: androidx.compose.ui.graphics.painter.Painter, contentDescription: String?, modifier: Modifier, tint: Long,
                       composer: Composer, changed: Int, default: Int) =
        invokeComposable(composer) { androidx.compose.material3.Icon(painter, contentDescription, modifier, Color(tint.toULong())) }
}

/** AndroidMenu_androidKt.DropdownMenuItem(text, onClick, ...) as the call sites spell it (the rest default). */
object AndroidMenu_androidKt {
    @Suppress("UNUSED_PARAMETER")
    fun DropdownMenuItem(text: Function2<*, *, *>, onClick: Function0<*>, modifier: Modifier?, enabled: Boolean, leadingIcon: Any?,
                         trailingIcon: Any?, composer: Composer, changed: Int) =
        Material3Bridge.DropdownMenuItem(text, onClick, composer, changed)
}

/** ButtonDefaults with `outlinedButtonColors-ro_MJ88` as the call sites spell it: the content colour given (packed), the rest defaulted. */
object ButtonDefaults {
    val ContentPadding = androidx.compose.material3.ButtonDefaults.ContentPadding

    fun outlinedButtonColors_ro_MJ88(contentColor: Long, composer: Composer): ButtonColors =
        invokeComposable(composer) { androidx.compose.material3.ButtonDefaults.outlinedButtonColors(contentColor = color(contentColor)) }
}

/**
 * OutlinedTextField(value, onValueChange, modifier, enabled, readOnly, textStyle, label, placeholder, leadingIcon, trailingIcon,
 * supportingText, isError, visualTransformation, keyboardOptions, keyboardActions, singleLine, maxLines, minLines,
 * interactionSource, colors) as the call sites spell it. They give value, onValueChange, modifier, label and colors, a
 * textStyle where it isn't null, singleLine and minLines (0: the default); the rest keep their defaults.
 */
object OutlinedTextFieldKt {
    @Suppress("UNUSED_PARAMETER")
    fun OutlinedTextField(
        value: String, onValueChange: (String) -> Unit, modifier: Modifier, enabled: Boolean, readOnly: Boolean, textStyle: TextStyle?,
        label: Any?, placeholder: Any?, leadingIcon: Any?, trailingIcon: Any?, supportingText: Any?, isError: Boolean,
        visualTransformation: Any?, keyboardOptions: Any?, keyboardActions: Any?, singleLine: Boolean, maxLines: Int, minLines: Int,
        interactionSource: Any?, colors: TextFieldColors, composer: Composer, changed: Int, changed1: Int, default: Int,
    ) = invokeComposable(composer) {
        OutlinedTextField(
            value, onValueChange, modifier, textStyle = textStyle ?: LocalTextStyle.current, label = label as (@Composable () -> Unit)?,
            singleLine = singleLine, minLines = maxOf(minLines, 1), colors = colors,
        )
    }
}
