/*
 * On dismissal, destroys the lifecycle owner and clears its store. It resets the shared
 * activePickerDialog only if that still refers to this dialog, so a newer picker stays registered.
 */
package helium314.keyboard.latin.utils

import android.app.AlertDialog
import android.content.DialogInterface
import androidx.lifecycle.Lifecycle

internal class PickerDialogDismissListener(
  private val owner: DialogLifecycleOwner,
  private val dialog: AlertDialog,
) : DialogInterface.OnDismissListener {
  override fun onDismiss(dismissedDialog: DialogInterface?) {
    owner.lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    owner.store.clear()
    if (activePickerDialog === dialog) {
      activePickerDialog = null
    }
  }
}
