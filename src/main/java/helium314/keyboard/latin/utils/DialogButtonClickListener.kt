package helium314.keyboard.latin.utils

import android.app.AlertDialog
import android.content.DialogInterface

/** Runs the button's action with the clicked dialog; both variants behave the same. */
internal class DialogButtonClickListener(
  private val button: DialogButton,
  private val classId: Int,
) : DialogInterface.OnClickListener {
  override fun onClick(dialog: DialogInterface?, which: Int) {
    when(classId) {
      0 -> {
        // The cast throws if dialog is null or not an AlertDialog.
        button.action(dialog as AlertDialog)
        return
      }
      else -> {
        button.action(dialog as AlertDialog)
        return
      }
    }
  }
}
