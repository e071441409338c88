package helium314.keyboard.latin.ai

/** What the intent that started the conversation screen asks for (see SecureApiKeys.parseIntent). */
sealed class LaunchIntent {
    object None : LaunchIntent()
    data class Reminder(val chatId: String, val reminderId: String?, val detail: String?) : LaunchIntent()
}
