package helium314.keyboard.compat.androidx.compose.material3

import androidx.compose.material3.SliderColors
import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import helium314.keyboard.compat.androidx.compose.runtime.invokeComposable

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

/** R8 merged ButtonKt.TextButton into BadgeKt; see [Material3Bridge.TextButton]. */
object BadgeKt {
    /** IconButtonKt.IconButton, see [Material3Bridge.IconButton]. */
    fun IconButton(onClick: Function0<Unit>, modifier: Modifier?, enabled: Boolean, colors: androidx.compose.material3.IconButtonColors?,
                   interactionSource: Any?, content: Function2<*, *, *>, composer: Composer, changed: Int, default: Int) =
        Material3Bridge.IconButton(onClick, modifier, enabled, colors, interactionSource, content, composer, changed, default)

    fun TextButton(onClick: Function0<*>, modifier: Modifier?, enabled: Boolean, shape: androidx.compose.ui.graphics.Shape?,
                   colors: androidx.compose.material3.ButtonColors?, elevation: androidx.compose.material3.ButtonElevation?,
                   content: Function3<*, *, *, *>, composer: Composer, changed: Int, default: Int) =
        Material3Bridge.TextButton(onClick, modifier, enabled, shape, colors, elevation, content, composer, changed, default)
}

/** IconKt.Icon-ww6aTOc(painter, contentDescription, modifier, tint) as the call sites spell it. */
object IconKt {
    @Suppress("UNUSED_PARAMETER")
    fun Icon_ww6aTOc_2(painter: androidx.compose.ui.graphics.painter.Painter, contentDescription: String?, modifier: Modifier, tint: Color,
                       composer: Composer, changed: Int, default: Int) =
        invokeComposable(composer) { androidx.compose.material3.Icon(painter, contentDescription, modifier, tint) }
}

/** AndroidMenu_androidKt.DropdownMenuItem(text, onClick, ...) as the call sites spell it (the rest default). */
object AndroidMenu_androidKt {
    @Suppress("UNUSED_PARAMETER")
    fun DropdownMenuItem(text: Function2<*, *, *>, onClick: Function0<*>, modifier: Modifier?, enabled: Boolean, leadingIcon: Any?,
                         trailingIcon: Any?, composer: Composer, changed: Int) =
        Material3Bridge.DropdownMenuItem(text, onClick, composer, changed)
}
