/*
 * Filters the chat list by the current search query after a short debounce and stores the matching
 * chat ids in searchMatchIds.
 */
package helium314.keyboard.latin.ai

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

internal suspend fun ChatViewModel.debounceSearch() {
    val q = searchQuery.trim().lowercase()
    // A blank or whitespace-only query clears the matches at once and skips the wait.
    if (q.isEmpty()) {
        searchMatchIds = null
        return
    }
    delay(200)
    // only search if the query did not change while waiting
    val q2 = searchQuery.trim().lowercase()
    if (q2 == q) {
        // Takes a snapshot of the list so the IO-thread filter never reads the live list.
        val current = chatList.toList()
        searchMatchIds = withContext(Dispatchers.IO) {
            current.filter { chat ->
                chat.title.lowercase().contains(q) ||
                    chat.messages.any { it.content.lowercase().contains(q) }
            }.map { it.id }.toSet()
        }
    }
}
