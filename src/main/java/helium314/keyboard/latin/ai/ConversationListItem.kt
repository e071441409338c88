/*
 * Renders one row of a lazy list in one of two modes chosen by which constructor built it: a 72 dp
 * thumbnail for a queued attachment, or a labelled row with a switch. In thumbnail mode, opening
 * an item writes its path into the shared state, and clearing it asks the view model to remove it.
 * In switch mode, that same state is treated as a set of selected items, and both the row click
 * and the switch update it. The invoke operator takes the list item scope and an index into items.
 */
package helium314.keyboard.latin.ai

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

class ConversationListItem(
    private val items: List<Any?>,
    private val fullscreenAttachmentPath: MutableState<*>,
    private val label: (@Composable (Any?) -> String)?
) {
    // 0: queued attachment thumbnail, 1: labelled row with a switch
    private var kind: Int = 1

    /**
     * Set only by the secondary constructor, and read only in mode 0, where it is cast to
     * ChatViewModel.
     */
    private var vm: Any? = null

    /**
     * Delegates with a null label and then switches to mode 0, so mode 0 never calls label.
     */
    constructor(items: List<QueuedAttachment>, vm: ChatViewModel, fullscreenAttachmentPath: MutableState<String?>) : this(items, fullscreenAttachmentPath, null) {
        this.kind = 0
        this.vm = vm
    }

    @Suppress("UNCHECKED_CAST")
    @Composable
    operator fun invoke(itemScope: LazyItemScope, index: Int) {
        // Any kind other than 0 falls through to the switch row, so the primary constructor always
        // yields that mode.
        when (kind) {
            0 -> {
                val vm = this.vm as ChatViewModel
                val path = fullscreenAttachmentPath as MutableState<String?>

                val att = items[index] as QueuedAttachment
                AttachmentThumb(
                    localPath = att.localPath,
                    size = 72.dp,
                    onOpenFullscreen = { path.value = att.localPath },
                    mimeType = att.mimeType,
                    onClear = { vm.removeCarouselAttachment(att.localPath) }
                )
            }
            else -> {
                val item = items[index]
                // The state parameter is reused as the selection set; the cast is unchecked, so
                // its contents are only checked as a Set when used.
                val selected = fullscreenAttachmentPath as MutableState<Set<Any?>>
                Row(
                    modifier = Modifier
                        .clickable(enabled = true) {
                            // Toggles membership: with {a} selected, clicking a gives {} and
                            // clicking b gives {a, b}.
                            val cur = selected.value
                            selected.value =
                                if (cur.contains(item)) cur - item else cur + item
                        }
                        .padding(horizontal = 16.dp)
                        .heightIn(min = 40.dp),
                    horizontalArrangement = Arrangement.spacedBy(16.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // label is non-null only when built through the primary constructor; mode 0
                    // never reaches this line.
                    Text(
                        label!!(item),
                        modifier = Modifier.weight(1f)
                    )
                    // The switch writes membership from checked rather than toggling, so it agrees
                    // with the row click on the same set.
                    Switch(
                        checked = item in selected.value,
                        onCheckedChange = { checked ->
                            selected.value =
                                if (checked) selected.value + item
                                else selected.value - item
                        }
                    )
                }
            }
        }
    }
}
