package helium314.keyboard.compat.androidx.compose.runtime

/** The compiled build merged the keyboard's growable int array into this library name: [slots] holds [tos] values. */
class IntStack {
    var slots = IntArray(64)
    var tos = 0

    fun push(value: Int) {
        if (tos == slots.size) slots = slots.copyOf(tos * 2)
        slots[tos++] = value
    }
}
