package helium314.keyboard.settings

/** A click wrapper the compiled screens remember around a callback; kind 10 just runs it. */
class RememberedClick(private val onClick: () -> Unit, private val kind: Int) : () -> Unit {
    override fun invoke() = onClick()
}
