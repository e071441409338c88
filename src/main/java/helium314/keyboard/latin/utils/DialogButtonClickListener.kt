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
        val action: (AlertDialog) -> Unit = button.action
        // The cast throws if dialog is null or not an AlertDialog.
        action.invoke(dialog as AlertDialog)
        return
      }
      else ->       {
        val action: (AlertDialog) -> Unit = button.action
        action.invoke(dialog as AlertDialog)
        return
      }
    }
  }
}
