package helium314.keyboard.settings.screens

/** PLACEHOLDER for the merge: content type of a settings list (reached by no keyboard job). */
class DebugScreenItemsDefault2(private val id: Int, private val entries: List<*>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = throw UnsupportedOperationException("settings branch: list")
}
