package helium314.keyboard.latin.ai

import androidx.compose.runtime.MutableIntState

/**
 * Each instance captures one option's value in sel, so invoking it writes that option into aiMode.
 */
class AiModeSelectAction(val sel: Int, val aiMode: MutableIntState, val classId: Int) : Function0<Unit> {
    override fun invoke() {
        // every variant stores the selected value in the mode state
        when (classId) {
            0 -> aiMode.intValue = sel
            1 -> aiMode.intValue = sel
            2 -> aiMode.intValue = sel
            3 -> aiMode.intValue = sel
            else -> aiMode.intValue = sel
        }
    }
}
