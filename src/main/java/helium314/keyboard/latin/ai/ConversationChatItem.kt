/*
 * Draws one chat row in a lazy list. It reads the chat's metadata, the view model's current and
 * unread ids, and the shared selection list and mode to pick the background, checkmark, pin icon
 * and unread dot. Clicks go to ChatSelectionClick handlers that share the same selection state and
 * sheet target with the rest of the screen. The caller passes `now`, so every row formats its
 * timestamp against the same instant.
 */
package helium314.keyboard.latin.ai

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import helium314.keyboard.settings.screens.brandTeal
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * Draws one chat row. Tap and long-press handling live in ChatSelectionClick's two
 * constructors, which receive the selection state from before the gesture.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
internal fun LazyItemScope.ConversationChatItem(
    meta: ConversationStore.ChatMeta,
    model: ChatViewModel,
    selectedChatIds: SnapshotStateList<String>,
    selectionMode: MutableState<Boolean>,
    sheetTarget: MutableState<ConversationStore.ChatMeta?>,
    now: Long
) {
    // Both flags are read during composition, so a change to the current chat or the selection
    // list recomposes the row with new colours.
    val isCurrent = meta.id == model.currentChatId
    val isSelectedItem = selectedChatIds.contains(meta.id)
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(
                when {
                    // Selection is checked first, so a row that is both selected and current gets
                    // the stronger 0.28 tint.
                    isSelectedItem -> brandTeal().copy(alpha = 0.28f)
                    isCurrent -> brandTeal().copy(alpha = 0.15f)
                    else -> Color.Transparent
                }
            )
            .combinedClickable(
                onClick = ChatSelectionClick(isSelectedItem, selectedChatIds, meta, selectionMode, sheetTarget),
                onLongClick = ChatSelectionClick(isSelectedItem, selectedChatIds, meta, model, selectionMode)
            )
            .padding(horizontal = 16.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Selection indicator, shown when bulk selection mode is on.
        if (selectionMode.value) {
            // This is a small circle that is filled with teal only when the row is selected. It
            // holds a white checkmark in that case.
            Box(
                modifier = Modifier
                    .size(18.dp)
                    .padding(end = 2.dp)
                    .background(if (isSelectedItem) brandTeal() else androidx.compose.ui.graphics.Color.Transparent, CircleShape)
            ) {
                if (isSelectedItem) {
                    Text(
                        "✓",
                        modifier = Modifier.align(Alignment.Center),
                        color = androidx.compose.ui.graphics.Color.White,
                        style = MaterialTheme.typography.labelSmall
                    )
                } else {
                    Box(Modifier.fillMaxSize().background(Color.Transparent, CircleShape))
                }
            }
            Spacer(Modifier.width(10.dp))
        }
        // Pinned chats show a dimmed pin before the title.
        if (meta.pinned) {
            Icon(
                painterResource(helium314.keyboard.R.drawable.ic_chat_pin),
                contentDescription = null,
                modifier = Modifier.size(14.dp).padding(end = 6.dp),
                tint = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.6f)
            )
        }
        // Weight 1 gives the text column all remaining width, so a long title ellipsizes and the
        // unread dot stays at the end of the row.
        Column(modifier = Modifier.weight(1f)) {
            Text(
                text = meta.title,
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurface,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
            // Relative timestamp: "10:45" today, "Yesterday 10:45", "Tue 10:45" within the last
            // seven days, "2 May" this year, "2 May 2024" otherwise.
            val timeText = run {
                val tz = TimeZone.getDefault()
                val then = meta.updatedAt
                // One offset, taken at `now`, is applied to both times. Shifting to local millis
                // before dividing by the day length yields local day numbers.
                val offset = tz.getOffset(now).toLong()
                // For example, with an offset of 3,600,000 (UTC+1), a time at 23:30 UTC lands at
                // 00:30 local, which counts as the next day.
                val todayStart = (now + offset) / 86_400_000L
                val thenDay = (then + offset) / 86_400_000L
                val clockFmt = SimpleDateFormat("HH:mm", Locale.getDefault())
                val dayMonthFmt = SimpleDateFormat("d MMM", Locale.getDefault())
                val fullFmt = SimpleDateFormat("d MMM yyyy", Locale.getDefault())
                // These calendars use the default time zone. DAY_OF_WEEK runs from 1 for Sunday to
                // 7 for Saturday, so subtracting 1 indexes dayNames.
                val thenCal = Calendar.getInstance().apply { timeInMillis = then }
                val nowCal = Calendar.getInstance().apply { timeInMillis = now }
                when {
                    thenDay == todayStart -> clockFmt.format(Date(then))
                    thenDay == todayStart - 1L -> "Yesterday ${clockFmt.format(Date(then))}"
                    // This branch measures elapsed milliseconds, not calendar days. A gap of
                    // 604,799,999 ms shows a weekday, while 604,800,000 ms falls through to the
                    // year check. A time later than `now` on another day gives a negative gap and
                    // also shows a weekday.
                    now - then < 7 * 86_400_000L -> {
                        // Weekday names are fixed English, while the other formats follow the
                        // default locale.
                        val dayNames = arrayOf("Sun", "Mon", "Tue", "Wed", "Thu", "Fri", "Sat")
                        "${dayNames[thenCal.get(Calendar.DAY_OF_WEEK) - 1]} ${clockFmt.format(Date(then))}"
                    }
                    // Years are compared in the default time zone through the calendars.
                    thenCal.get(Calendar.YEAR) == nowCal.get(Calendar.YEAR) -> dayMonthFmt.format(Date(then))
                    else -> fullFmt.format(Date(then))
                }
            }
            Text(
                text = timeText,
                style = MaterialTheme.typography.labelSmall,
                color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.5f),
                maxLines = 1
            )
        }
        // Unread indicator dot.
        if (meta.id in model.unreadChatIds) {
            // This orange dot appears only when the chat id is in the model's unread set.
            Box(
                modifier = Modifier
                    .padding(start = 8.dp)
                    .size(8.dp)
                    .background(androidx.compose.ui.graphics.Color(0xFFFF9800), CircleShape)
            )
        }
    }
}
