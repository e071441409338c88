/*
 * Draws a Compose Slider over range, bound to a float state. On each change the state is written
 * first, then onChange, cast to take a Float, gets the new value.
 */
package helium314.keyboard.latin.ai

import androidx.compose.material3.Slider
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableFloatState
import helium314.keyboard.compat.androidx.compose.runtime.invokeComposable

/** 6: the slider under WithSmallTitle (VoiceModeSelectAction case 1): [steps] stops in [range], each change handed to [onChange]. */
@Suppress("UNCHECKED_CAST")
class VoiceModeSlider(
    private val range: ClosedFloatingPointRange<Float>, private val state: MutableFloatState, private val onChange: Function1<*, *>,
    private val sizes: Array<Float>, private val steps: Int, private val classId: Int,
) : Function2<Composer, Int, Unit> {
    override fun invoke(composer: Composer, changed: Int) = invokeComposable(composer) {
        // steps is the count of stops between the range's ends; with steps 0 the slider moves
        // freely.
        Slider(state.floatValue, { state.floatValue = it; (onChange as (Float) -> Any?)(it) }, valueRange = range, steps = steps)
    }
}
