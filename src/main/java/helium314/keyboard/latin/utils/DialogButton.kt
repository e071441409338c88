/*
 * Pairs a button label with an action that receives the AlertDialog the button belongs to.
 */
package helium314.keyboard.latin.utils

import android.app.AlertDialog

data class DialogButton(val text: String, val action: (AlertDialog) -> Unit)
