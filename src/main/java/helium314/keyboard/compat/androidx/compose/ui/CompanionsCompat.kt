package helium314.keyboard.compat.androidx.compose.ui

import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

/** `Alignment.Companion` as the compiled code names its class. */
object `Alignment$Companion` {
    val TopStart = Alignment.TopStart
    val TopEnd = Alignment.TopEnd
    val Center = Alignment.Center
    val Start = Alignment.Start
    val Top = Alignment.Top
    val CenterVertically = Alignment.CenterVertically
}

/** `Modifier.Companion` (the empty modifier) as the compiled code names it. */
object `Modifier$Companion` {
    val `$$INSTANCE`: Modifier = Modifier
}
