/*
 * Wraps content in MaterialTheme, using Material 3's default dark or light colour scheme as chosen
 * by the dark flag.
 */
package helium314.keyboard.latin.utils

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable

/** The app's Material theme, dark or light. */
@Composable
fun Theme(dark: Boolean, content: @Composable () -> Unit) {
    MaterialTheme(colorScheme = if (dark) darkColorScheme() else lightColorScheme(), content = content)
}
