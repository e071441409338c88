package helium314.keyboard.settings.screens

import androidx.compose.runtime.MutableState

/** Flips a flag (9: a preset card's editor, 27: the ONNX section header); 15 sets it (a preset's model picker). */
class FlagToggle(private val state: MutableState<*>, private val classId: Int) : () -> Unit {
    @Suppress("UNCHECKED_CAST")
    override fun invoke() {
        val flag = state as MutableState<Boolean>
        flag.value = classId == 15 || !flag.value
    }
}
