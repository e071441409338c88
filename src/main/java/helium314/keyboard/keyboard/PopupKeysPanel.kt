package helium314.keyboard.keyboard

import android.view.View
import android.view.ViewGroup

/** A popup over the keyboard that takes the pointer of the key that opened it until it is released. */
interface PopupKeysPanel {
    fun translateX(x: Int): Int
    fun translateY(y: Int): Int
    fun showInParent(parentView: ViewGroup)
    fun removeFromParent()
    fun isShowingInParent(): Boolean
    fun getContainerView(): View
    fun onDownEvent(x: Int, y: Int, pointerId: Int)
    fun onMoveEvent(x: Int, y: Int, pointerId: Int)
    fun onUpEvent(x: Int, y: Int, pointerId: Int, downTime: Long)
    fun dismissPopupKeysPanel()
}
