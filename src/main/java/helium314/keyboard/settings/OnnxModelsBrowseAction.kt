package helium314.keyboard.settings

import android.content.Context
import android.content.Intent
import android.net.Uri

/** Opens a link in the browser (4: T5 ONNX models on HuggingFace). */
class OnnxModelsBrowseAction(private val context: Context, private val classId: Int) : () -> Unit {
    override fun invoke() {
        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://huggingface.co/models?search=t5%20onnx"))
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }
}
