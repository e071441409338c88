package helium314.keyboard.latin.ai

/** Entries of system state (e.g. repeating reminders) offered to the AI as context. */
object ContextIndexer {
    enum class SystemSourceType { REMINDER_LABEL }
    data class Entry(val key: String, val type: SystemSourceType, val text: String)
}
