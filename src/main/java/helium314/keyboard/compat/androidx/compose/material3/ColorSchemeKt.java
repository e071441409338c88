package helium314.keyboard.compat.androidx.compose.material3;

import androidx.compose.material3.ColorScheme;
import androidx.compose.runtime.ProvidableCompositionLocal;

/** material3's LocalColorScheme is Kotlin-internal; its compiled getter is public. */
public final class ColorSchemeKt {
    private ColorSchemeKt() {}

    public static final ProvidableCompositionLocal<ColorScheme> LocalColorScheme = androidx.compose.material3.ColorSchemeKt.getLocalColorScheme();
}
