package helium314.keyboard.settings

import androidx.activity.compose.ManagedActivityResultLauncher

/** Opens a picker through [launcher] (5: the ONNX model files, any type, several at once). */
class OnnxFilesPickAction(private val launcher: ManagedActivityResultLauncher<*, *>, private val classId: Int) : () -> Unit {
    @Suppress("UNCHECKED_CAST")
    override fun invoke() {
        (launcher as ManagedActivityResultLauncher<Array<String>, *>).launch(arrayOf("*/*"))
    }
}
