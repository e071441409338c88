package helium314.keyboard.settings.screens

/** The content type of a list of the app's debug screen (not in this tree); a merged bucket names it and no job reaches it. */
class DebugScreenContentType(private val id: Int, private val entries: List<*>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = null // the items share the default content type
}
