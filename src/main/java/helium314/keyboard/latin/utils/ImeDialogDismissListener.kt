/*
 * On dismissal, moves the lifecycle owner to destroyed, clears its store, drops the IME's
 * active-dialog reference and then runs the optional callback.
 */
package helium314.keyboard.latin.utils

import android.content.DialogInterface
import androidx.lifecycle.Lifecycle
import helium314.keyboard.latin.LatinIME

internal class ImeDialogDismissListener(
  private val owner: DialogLifecycleOwner,
  private val ime: LatinIME,
  private val onDismiss: (() -> Unit)?,
) : DialogInterface.OnDismissListener {
  override fun onDismiss(dialog: DialogInterface?) {
    owner.lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    owner.store.clear()
    ime.mActiveDialog = null
    onDismiss?.invoke()
  }
}
