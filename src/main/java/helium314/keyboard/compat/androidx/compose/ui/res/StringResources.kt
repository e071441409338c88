package helium314.keyboard.compat.androidx.compose.ui.res

import androidx.compose.runtime.Composer
import helium314.keyboard.compat.androidx.compose.runtime.invokeComposable

/** Compiled `stringResource(int, Composer, int)` called with (id, composer): runs the real @Composable stringResource. */
fun stringResource(id: Int, composer: Composer): String =
    invokeComposable(composer) { androidx.compose.ui.res.stringResource(id) }
