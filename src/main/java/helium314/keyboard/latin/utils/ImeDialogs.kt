/*
 * Shows Compose content in dialogs over the input method window. Each dialog gets its own
 * DialogLifecycleOwner, which supplies the lifecycle, view model store and saved state that
 * Compose looks up from the dialog's view tree. showImeDialog and showImePickerDialog both wrap
 * their content in a ComposeView inside an AlertDialog and hand it to show. show binds the window
 * to the keyboard's window token, installs the owner, resumes it and only then displays the
 * dialog. The picker path dismisses the picker it tracks in activePickerDialog before showing a
 * new one.
 */
package helium314.keyboard.latin.utils

import android.app.AlertDialog
import android.view.WindowManager
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry
import androidx.lifecycle.ViewModelStore
import androidx.lifecycle.ViewModelStoreOwner
import androidx.lifecycle.setViewTreeLifecycleOwner
import androidx.lifecycle.setViewTreeViewModelStoreOwner
import androidx.savedstate.SavedStateRegistry
import androidx.savedstate.SavedStateRegistryController
import androidx.savedstate.SavedStateRegistryOwner
import androidx.savedstate.setViewTreeSavedStateRegistryOwner
import helium314.keyboard.latin.LatinIME

/** The picker dialog shown now, if any. */
var activePickerDialog: AlertDialog? = null

/** Lifecycle, view model store and saved state for Compose content in a dialog over the keyboard. */
class DialogLifecycleOwner : LifecycleOwner, ViewModelStoreOwner, SavedStateRegistryOwner {
    val lifecycleRegistry = LifecycleRegistry(this)
    val store = ViewModelStore()
    /**
     * Restoring at construction, while lifecycleRegistry is still INITIALIZED, keeps restore ahead
     * of any lifecycle change, and null means there is no saved state. lifecycleRegistry is
     * declared above so it already exists when create reads lifecycle.
     */
    private val savedState = SavedStateRegistryController.create(this).apply { performRestore(null) }
    override val lifecycle: Lifecycle get() = lifecycleRegistry
    override val viewModelStore get() = store
    override val savedStateRegistry: SavedStateRegistry get() = savedState.savedStateRegistry
}

@Composable
fun PickerContent(title: String, options: Array<String>, selectedIndex: Int, onSelected: (Int) -> Unit) {
    // The column scrolls, so a long options list stays reachable inside the dialog.
    Column(Modifier.padding(16.dp).verticalScroll(rememberScrollState())) {
        Text(title, fontWeight = FontWeight.Bold, modifier = Modifier.padding(bottom = 8.dp))
        // The whole row and its radio button report the same index i, so tapping the label selects
        // the option too. Only the entry equal to selectedIndex shows as selected, and none does
        // if it is out of range.
        options.forEachIndexed { i, option ->
            Row(Modifier.fillMaxWidth().clickable { onSelected(i) }, verticalAlignment = Alignment.CenterVertically) {
                RadioButton(selected = i == selectedIndex, onClick = { onSelected(i) })
                Text(option)
            }
        }
    }
}

/** A dialog over the keyboard showing [content]; it is `ime.mActiveDialog` until dismissed. */
fun showImeDialog(ime: LatinIME, onDismiss: (() -> Unit)? = null, content: @Composable () -> Unit): AlertDialog {
    // A fresh owner per dialog means no lifecycle or view model state carries over from an earlier
    // dialog.
    val owner = DialogLifecycleOwner()
    val dialog = AlertDialog.Builder(ime).create()
    dialog.setView(composeView(ime) { Theme(false, content) })
    dialog.setOnDismissListener(ImeDialogDismissListener(owner, ime, onDismiss))
    show(dialog, ime, owner)
    ime.mActiveDialog = dialog
    return dialog
}

fun showImePickerDialog(ime: LatinIME, title: String, options: Array<String>, selectedIndex: Int, onSelected: (Int) -> Unit) {
    val owner = DialogLifecycleOwner()
    val dialog = AlertDialog.Builder(ime).create()
    // The lambda refers to dialog, which is already assigned by the time the content composes
    // during show.
    dialog.setView(composeView(ime) { PickerDialogContent(title, options, selectedIndex, onSelected, dialog, 0).Content() })
    dialog.setOnDismissListener(PickerDialogDismissListener(owner, dialog))
    // Dismissing the tracked picker first leaves only the new dialog on screen and tracked.
    activePickerDialog?.dismiss()
    activePickerDialog = dialog
    show(dialog, ime, owner)
}

private fun composeView(ime: LatinIME, content: @Composable () -> Unit) = ComposeView(ime).apply { setContent(content) }

private fun show(dialog: AlertDialog, ime: LatinIME, owner: DialogLifecycleOwner) {
    // attached to the keyboard's window
    dialog.window?.let { window ->
        window.attributes = window.attributes.apply {
            token = ime.window?.window?.attributes?.token
            type = WindowManager.LayoutParams.TYPE_APPLICATION_ATTACHED_DIALOG
        }
        window.clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM)
        // Compose finds these from the window's root view
        window.decorView.setViewTreeLifecycleOwner(owner)
        window.decorView.setViewTreeViewModelStoreOwner(owner)
        window.decorView.setViewTreeSavedStateRegistryOwner(owner)
    }
    // ON_RESUME moves the registry through CREATED and STARTED to RESUMED in one call. Doing this
    // before show means the lifecycle is already active when the ComposeView attaches and starts
    // composing.
    owner.lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_RESUME)
    dialog.show()
}
