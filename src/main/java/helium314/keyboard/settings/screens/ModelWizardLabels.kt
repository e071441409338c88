/*
 * Provides two composable bodies as plain Function3 objects that the Model Wizard passes where
 * composable lambdas are expected, each running its content through invokeComposable with the
 * given composer. One draws a clickable header with a count that toggles a shared flag and lists
 * base model names, and the other is a button label showing a count.
 */
package helium314.keyboard.settings.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import helium314.keyboard.compat.androidx.compose.runtime.invokeComposable

/** The Model Wizard's installed base models, a list that expands on click. */
class InstalledBaseModelsList(
    private val color: Long, private val models: SnapshotStateList<String>, private val expanded: MutableState<*>, private val classId: Int,
) : Function3<ColumnScope, Composer, Int, Unit> {
    /** 5: the Model Wizard's list of installed base models, expandable. */
    @Suppress("UNCHECKED_CAST")
    override fun invoke(scope: ColumnScope, composer: Composer, changed: Int) = invokeComposable(composer) {
        val open = expanded as MutableState<Boolean>
        // Clicking flips the shared flag; with 3 models and the list closed the header reads
        // "Installed base models (3) ▼". The color Long is reinterpreted as the ULong bits that
        // Color expects.
        Text("Installed base models (${models.size}) " + if (open.value) "▲" else "▼", Modifier.clickable { open.value = !open.value },
            color = Color(color.toULong()), fontWeight = FontWeight.Bold)
        if (open.value) for (m in models) Text(m, style = MaterialTheme.typography.bodyMedium)
    }
}

class ManageCustomModelsLabel(private val classId: Int, private val models: List<String>) : Function3<RowScope, Composer, Int, Unit> {
    /** 8: label of the Model Wizard's manage toggle. */
    override fun invoke(scope: RowScope, composer: Composer, changed: Int) = invokeComposable(composer) {
        Text("Manage custom models (${models.size})")
    }
}
