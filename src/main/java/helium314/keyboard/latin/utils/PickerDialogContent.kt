/*
 * Renders picker content for an AlertDialog. Choosing an option reports its index and then closes
 * the dialog.
 */
package helium314.keyboard.latin.utils

import android.app.AlertDialog
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

/** Picker dialog content: variant 0 wraps variant 1 in the theme, variant 1 shows the picker. */
internal class PickerDialogContent(
  private val title: String,
  private val options: Array<String>,
  private val selectedIndex: Int,
  private val onSelected: (Int) -> Unit,
  private val dialog: AlertDialog,
  private val classId: Int,
) {
  @Composable
  fun Content() {
    when(classId) {
      0 -> {
        Theme(false) {
          // Re-enters with variant 1, so the same arguments render the picker inside Theme.
          PickerDialogContent(title, options, selectedIndex, onSelected, dialog, 1).Content()
        }
      }
      else -> {
        // Remembered per onSelected and dialog, so recomposition reuses one lambda. The selection
        // is reported before dismiss is called.
        val onPicked: (Int) -> Unit = remember(onSelected, dialog) {
          { index: Int ->
            onSelected.invoke(index)
            dialog.dismiss()
          }
        }
        PickerContent(title, options, selectedIndex, onPicked)
      }
    }
  }
}
