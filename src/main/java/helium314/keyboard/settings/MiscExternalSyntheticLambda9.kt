package helium314.keyboard.settings

import android.content.Context
import androidx.compose.runtime.MutableState
import helium314.keyboard.settings.screens.onnxModelDir
import helium314.keyboard.settings.screens.onnxModelFiles
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Load button of the ONNX section (15): checks the imported model files (the two ONNX graphs are present,
 * tokenizer.json parses) and reports "Model loaded" or the error. No ONNX runtime is part of the app.
 */
class MiscExternalSyntheticLambda9(
    private val scope: CoroutineScope, private val result: MutableState<String>, private val context: Context, private val classId: Int,
) : () -> Unit {
    override fun invoke() {
        scope.launch {
            result.value = withContext(Dispatchers.IO) {
                val dir = onnxModelDir(context)
                val missing = onnxModelFiles.filter { !java.io.File(dir, it).isFile || java.io.File(dir, it).length() == 0L }
                when {
                    missing.isNotEmpty() -> "Missing: ${missing.joinToString()}"
                    else -> runCatching { org.json.JSONObject(java.io.File(dir, "tokenizer.json").readText()) }
                        .fold({ "Model loaded" }, { "Invalid tokenizer.json: ${it.message}" })
                }
            }
        }
    }
}
