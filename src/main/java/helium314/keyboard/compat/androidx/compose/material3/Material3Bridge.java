package helium314.keyboard.compat.androidx.compose.material3;

import androidx.compose.material3.ColorScheme;
import androidx.compose.material3.Typography;
import androidx.compose.runtime.ProvidableCompositionLocal;
import androidx.compose.material3.SliderColors;
import androidx.compose.runtime.Composer;
import androidx.compose.ui.Modifier;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.functions.Function3;
import kotlin.ranges.ClosedFloatingPointRange;

/**
 * Compiled material3 composables as the call sites spell them (R8 merged their facades), forwarded to the
 * real compiled functions with the composer, changed flags and $default mask.
 * LocalTypography and LocalColorScheme are Kotlin-internal; Java sees their public static getters.
 */
public final class Material3Bridge {
    private Material3Bridge() {}

    static ProvidableCompositionLocal<Typography> localTypography() {
        return androidx.compose.material3.TypographyKt.getLocalTypography();
    }

    static ProvidableCompositionLocal<ColorScheme> localColorScheme() {
        return androidx.compose.material3.ColorSchemeKt.getLocalColorScheme();
    }

    /** SliderKt.Slider(value, onValueChange, modifier, enabled, valueRange, steps, onValueChangeFinished, colors, interactionSource, ...): same shape. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static void Slider(float value, Function1 onValueChange, Modifier modifier, boolean enabled, ClosedFloatingPointRange range,
                              int steps, Function0 onValueChangeFinished, SliderColors colors, Object interactionSource,
                              Composer composer, int changed, int dflt) {
        androidx.compose.material3.SliderKt.Slider(value, onValueChange, modifier, enabled, range, steps, onValueChangeFinished, colors,
                (androidx.compose.foundation.interaction.MutableInteractionSource) interactionSource, composer, changed, dflt);
    }

    /** ButtonKt.TextButton without border, contentPadding and interactionSource, which the mask always defaults (bits 6-8). */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static void TextButton(Function0 onClick, Modifier modifier, boolean enabled, androidx.compose.ui.graphics.Shape shape,
                                  androidx.compose.material3.ButtonColors colors, androidx.compose.material3.ButtonElevation elevation,
                                  Function3 content, Composer composer, int changed, int dflt) {
        androidx.compose.material3.ButtonKt.TextButton(onClick, modifier, enabled, shape, colors, elevation, null, null, null, content,
                composer, changed, dflt | 0b111000000);
    }

    /** IconButtonKt.IconButton(onClick, modifier, enabled, colors, interactionSource, shape, content, ...) without the shape (mask bit 5). */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static void IconButton(Function0 onClick, Modifier modifier, boolean enabled, androidx.compose.material3.IconButtonColors colors,
                                  Object interactionSource, Function2 content, Composer composer, int changed, int dflt) {
        androidx.compose.material3.IconButtonKt.IconButton(onClick, modifier, enabled, colors,
                (androidx.compose.foundation.interaction.MutableInteractionSource) interactionSource, null, content, composer, changed, dflt | 0b100000);
    }

    /** AndroidMenu_androidKt.DropdownMenuItem(text, onClick, ...) with everything but text and onClick defaulted. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static void DropdownMenuItem(Function2 text, Function0 onClick, Composer composer, int changed) {
        androidx.compose.material3.AndroidMenu_androidKt.DropdownMenuItem(text, onClick, null, null, null, true, null, null, null,
                composer, changed, 0b111111100);
    }
}
