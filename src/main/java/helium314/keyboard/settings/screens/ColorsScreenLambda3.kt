package helium314.keyboard.settings.screens

import androidx.compose.runtime.MutableState

/** Flips a section's expanded flag (27: the ONNX section header). */
class ColorsScreenLambda3(private val state: MutableState<Boolean>, private val classId: Int) : () -> Unit {
    override fun invoke() {
        state.value = !state.value
    }
}
