package helium314.keyboard.compat.androidx.compose.material3;

import androidx.compose.material3.Typography;
import androidx.compose.runtime.ProvidableCompositionLocal;

/** material3's LocalTypography is Kotlin-internal; its compiled getter is public. */
public final class TypographyKt {
    private TypographyKt() {}

    public static final ProvidableCompositionLocal<Typography> LocalTypography = androidx.compose.material3.TypographyKt.getLocalTypography();
}
