package helium314.keyboard.compat.androidx.compose.foundation.layout

import androidx.compose.ui.Alignment
import androidx.compose.ui.layout.MeasurePolicy

/** Box's measure policy class is package-private; callers hold it as a MeasurePolicy. */
typealias BoxMeasurePolicy = MeasurePolicy

/** Its private alignment. */
val MeasurePolicy.alignment: Alignment
    get() = javaClass.getDeclaredField("alignment").apply { isAccessible = true }.get(this) as Alignment
