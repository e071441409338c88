package helium314.keyboard.compat.androidx.activity

import helium314.keyboard.compat.androidx.recyclerview.widget.ChildHelper

/**
 * The compiled build merged the keyboard's composed gesture input into this library name:
 * [reportedFullyDrawn] tells that the input is a batch (gesture) input, [lock] holds its pointers.
 */
class FullyDrawnReporter(val reportedFullyDrawn: Boolean, val lock: ChildHelper)
