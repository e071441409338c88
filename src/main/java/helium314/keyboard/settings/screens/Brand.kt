package helium314.keyboard.settings.screens

import androidx.compose.material3.ButtonColors
import androidx.compose.material3.ButtonDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/** The app's accent colour. */
@Composable
fun brandTeal(): Color = Color(0xFF00897B)

/** [brandTeal] for compiled callers: the colour packed in a Long. */
fun brandTeal(composer: androidx.compose.runtime.Composer): Long =
    helium314.keyboard.compat.androidx.compose.runtime.invokeComposable(composer) { brandTeal() }.value.toLong()

/** Buttons in the accent colour with white text. */
@Composable
fun brandButtonColors(): ButtonColors = ButtonDefaults.buttonColors(containerColor = brandTeal(), contentColor = Color.White)
