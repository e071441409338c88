/*
 * Stacks a titleSmall text above content in a Column. Content is invoked with the same composer
 * and a changed value of 0, so it gets no hints about which of its inputs changed.
 */
package helium314.keyboard.settings

import androidx.compose.foundation.layout.Column
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composer
import helium314.keyboard.compat.androidx.compose.runtime.invokeComposable

/** A small title over [content] (the slider body of VoiceModeSelectAction case 1). */
fun WithSmallTitle(title: String, content: Function2<Composer, Int, *>, composer: Composer, changed: Int) = invokeComposable(composer) {
    Column {
        Text(title, style = MaterialTheme.typography.titleSmall)
        content.invoke(composer, 0)
    }
}
