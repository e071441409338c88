package helium314.keyboard.compat.androidx.compose.material3;

import androidx.compose.material3.ColorScheme;
import androidx.compose.material3.Typography;
import androidx.compose.runtime.ProvidableCompositionLocal;

/** LocalTypography and LocalColorScheme are Kotlin-internal; Java sees their public static getters. */
final class Material3Bridge {
    private Material3Bridge() {}

    static ProvidableCompositionLocal<Typography> localTypography() {
        return androidx.compose.material3.TypographyKt.getLocalTypography();
    }

    static ProvidableCompositionLocal<ColorScheme> localColorScheme() {
        return androidx.compose.material3.ColorSchemeKt.getLocalColorScheme();
    }
}
