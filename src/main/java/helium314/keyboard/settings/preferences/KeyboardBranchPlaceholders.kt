package helium314.keyboard.settings.preferences

import java.io.OutputStream

/** PLACEHOLDER for the merge (settings branch: backup); the keyboard jobs don't call it. */
fun settingsToJsonStream(settings: Map<String, Any?>, out: OutputStream): Unit =
    throw UnsupportedOperationException("settings branch: backup")
