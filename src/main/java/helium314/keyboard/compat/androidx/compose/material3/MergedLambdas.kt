package helium314.keyboard.compat.androidx.compose.material3

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import helium314.keyboard.compat.androidx.compose.runtime.invokeComposable

/**
 * App lambdas that R8 placed in material3-named classes (`IconKt$$ExternalSyntheticLambda2`,
 * `SliderDefaults$$ExternalSyntheticLambda4`); the call sites' imports point here.
 */
@Suppress("ClassName")
class `IconKt$$ExternalSyntheticLambda2`(
    private val color: Long, private val models: SnapshotStateList<String>, private val expanded: MutableState<*>, private val classId: Int,
) : Function3<ColumnScope, Composer, Int, Unit> {
    /** 5: the Model Wizard's list of installed base models, expandable. */
    @Suppress("UNCHECKED_CAST")
    override fun invoke(scope: ColumnScope, composer: Composer, changed: Int) = invokeComposable(composer) {
        val open = expanded as MutableState<Boolean>
        Text("Installed base models (${models.size}) " + if (open.value) "▲" else "▼", Modifier.clickable { open.value = !open.value },
            color = Color(color.toULong()), fontWeight = FontWeight.Bold)
        if (open.value) for (m in models) Text(m, style = MaterialTheme.typography.bodyMedium)
    }
}

@Suppress("ClassName")
class `SliderDefaults$$ExternalSyntheticLambda4`(private val classId: Int, private val models: List<String>) : Function3<RowScope, Composer, Int, Unit> {
    /** 8: label of the Model Wizard's manage toggle. */
    override fun invoke(scope: RowScope, composer: Composer, changed: Int) = invokeComposable(composer) {
        Text("Manage custom models (${models.size})")
    }
}

/** 6: the slider under WithSmallTitle (VoiceModeSelectAction case 1): [steps] stops in [range], each change handed to [onChange]. */
@Suppress("ClassName", "UNCHECKED_CAST")
class `AlertDialogKt$$ExternalSyntheticLambda3`(
    private val range: ClosedFloatingPointRange<Float>, private val state: MutableFloatState, private val onChange: Function1<*, *>,
    private val sizes: Array<Float>, private val steps: Int, private val classId: Int,
) : Function2<Composer, Int, Unit> {
    override fun invoke(composer: Composer, changed: Int) = invokeComposable(composer) {
        Slider(state.floatValue, { state.floatValue = it; (onChange as (Float) -> Any?)(it) }, valueRange = range, steps = steps)
    }
}
