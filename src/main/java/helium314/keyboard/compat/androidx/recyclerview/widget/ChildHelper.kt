package helium314.keyboard.compat.androidx.recyclerview.widget

import helium314.keyboard.compat.androidx.compose.runtime.IntStack

/**
 * The compiled build merged the keyboard's pointer buffer into this library name: x and y
 * coordinates, pointer ids and event times of one stroke, one entry per touch event.
 */
class ChildHelper {
    val mCallback = IntStack()
    val mBucket = IntStack()
    val mHiddenViews = IntStack()
    val mViewInRemoveView = IntStack()

    fun addPointer(x: Int, y: Int, pointerId: Int, time: Int) {
        mCallback.push(x); mBucket.push(y); mHiddenViews.push(pointerId); mViewInRemoveView.push(time)
    }
}
