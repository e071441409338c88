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
    fun TextButton(onClick: Function0<*>, modifier: Modifier?, enabled: Boolean, shape: androidx.compose.ui.graphics.Shape?,
                   colors: androidx.compose.material3.ButtonColors?, elevation: androidx.compose.material3.ButtonElevation?,
                   content: Function3<*, *, *, *>, composer: Composer, changed: Int, default: Int) =
        Material3Bridge.TextButton(onClick, modifier, enabled, shape, colors, elevation, content, composer, changed, default)
}

/** AndroidMenu_androidKt.DropdownMenuItem(text, onClick, ...) as the call sites spell it (the rest default). */
object AndroidMenu_androidKt {
    @Suppress("UNUSED_PARAMETER")
    fun DropdownMenuItem(text: Function2<*, *, *>, onClick: Function0<*>, modifier: Modifier?, enabled: Boolean, leadingIcon: Any?,
                         trailingIcon: Any?, composer: Composer, changed: Int) =
        Material3Bridge.DropdownMenuItem(text, onClick, composer, changed)
}
