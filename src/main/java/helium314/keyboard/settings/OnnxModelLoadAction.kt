package helium314.keyboard.settings

import ai.onnxruntime.OrtEnvironment
import android.content.Context
import androidx.compose.runtime.MutableState
import helium314.keyboard.settings.screens.onnxModelDir
import helium314.keyboard.settings.screens.onnxModelFiles
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Load button of the ONNX section (15): checks that the imported model files are there and that tokenizer.json
 * parses, then opens each ONNX graph in an ONNX Runtime session (and closes it again). Reports "Model loaded"
 * only when both graphs opened, otherwise the missing files, the tokenizer error or the runtime's own error.
 */
class OnnxModelLoadAction(
    private val scope: CoroutineScope, private val result: MutableState<String>, private val context: Context, private val classId: Int,
) : () -> Unit {
    override fun invoke() {
        scope.launch {
            result.value = withContext(Dispatchers.IO) {
                val dir = onnxModelDir(context)
                val missing = onnxModelFiles.filter { !java.io.File(dir, it).isFile || java.io.File(dir, it).length() == 0L }
                val tokenizerError = runCatching { org.json.JSONObject(java.io.File(dir, "tokenizer.json").readText()) }.exceptionOrNull()
                when {
                    missing.isNotEmpty() -> "Missing: ${missing.joinToString()}"
                    tokenizerError != null -> "Invalid tokenizer.json: ${tokenizerError.message}"
                    else -> runCatching {
                        val env = OrtEnvironment.getEnvironment()
                        onnxModelFiles.filter { it.endsWith(".onnx") }.forEach { env.createSession(java.io.File(dir, it).path).close() }
                    }.fold({ "Model loaded" }, { it.message ?: it.toString() })
                }
            }
        }
    }
}
