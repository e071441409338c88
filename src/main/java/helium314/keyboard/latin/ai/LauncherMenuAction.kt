/*
 * Launches a result launcher with an input picked by classId: an image-only media request, a PDF
 * MIME array, open-document intents for zip or binary files, a create-document intent for JSON, or
 * one of two intents from settings. The launcher takes Any, so each input must match the contract
 * it was registered with, or the mismatch shows only at runtime.
 */
package helium314.keyboard.latin.ai

import android.content.Intent
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.input.TextFieldValue
import helium314.keyboard.settings.layoutIntent
import helium314.keyboard.settings.screens.gesturedata.getDataIntent
import helium314.keyboard.compat.kotlin.jvm.functions.Function0

/** Starts one of the pickers or document launchers, updating the given state as the variant requires. */
class LauncherMenuAction(val launcher: ManagedActivityResultLauncher<Any, Any?>, val menuState: MutableState<Any?>, val classId: Int) : Function0<Unit> {
    override fun invoke() {
        when (classId) {
            0 -> {
                // Variants 0 to 3 and 5 set menuState to false before launching; variant 4 leaves
                // it alone.
                menuState.value = false
                val request = PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly)
                launcher.launch(request)
            }
            1 -> {
                menuState.value = false
                // The input here is an array of MIME types rather than an intent or request.
                val mimeTypes = arrayOf("application/pdf")
                launcher.launch(mimeTypes)
            }
            2 -> {
                menuState.value = false
                val intent = Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).setType("application/zip")
                launcher.launch(intent)
            }
            3 -> {
                menuState.value = false
                val intent = Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).setType("application/octet-stream")
                launcher.launch(intent)
            }
            4 -> {
                // In this variant menuState must hold a TextFieldValue, and any other type throws
                // ClassCastException; its text plus ".json" is the suggested file name, so "notes"
                // becomes "notes.json".
                val intent = Intent(Intent.ACTION_CREATE_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).putExtra(Intent.EXTRA_TITLE, (menuState.value as TextFieldValue).text + ".json").setType("application/json")
                launcher.launch(intent)
            }
            5 -> {
                menuState.value = false
                launcher.launch(layoutIntent)
            }
            else -> {
                // Only this branch launches first and then sets menuState to true.
                launcher.launch(getDataIntent)
                menuState.value = true
            }
        }
    }

}
