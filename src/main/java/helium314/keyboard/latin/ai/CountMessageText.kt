/*
 * Draws one line of text for a compose call, picked by kind: a pluralised count sentence for kinds
 * 0 to 2, and a string resource for any other kind. Each branch first asks composer.shouldExecute
 * with the low bits of changed. When it returns false, the branch calls skipToGroupEnd and emits
 * nothing.
 */
package helium314.keyboard.latin.ai

import androidx.compose.foundation.layout.padding
import helium314.keyboard.compat.androidx.compose.material3.TextKt
import helium314.keyboard.compat.androidx.compose.runtime.ComposerImpl
import helium314.keyboard.compat.androidx.compose.runtime.shouldExecute
import androidx.compose.ui.Modifier
import helium314.keyboard.compat.androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

/**
 * value and kind are fixed at construction, so each instance always draws the same message.
 */
class CountMessageText(private val value: Int, private val kind: Int) : (ComposerImpl, Int) -> Unit {
    override fun invoke(composer: ComposerImpl, changed: Int) {
        // kind picks the message. value is a count for 0 to 2 and a string resource id otherwise.
        when (this.kind) {
            0 -> {
                // Bit 1 of changed and a check that the two low bits are not 2 decide whether this
                // call emits text or skips.
                if (composer.shouldExecute(changed and 1, (changed and 3) != 2)) {
                    // The plural "s" is left out only when value is exactly 1, so 0 reads "0
                    // unread reminders".
                    TextKt.Text_Nvy7gAk(
                        "$value unread reminder${if (value == 1) "" else "s"} across your conversations will be cleared.",
                        Modifier.padding(24.dp, 8.dp),
                        0L, 0L, null, null, null, 0L, null, 0L, 0, false, 0, 0, null,
                        composer, 48, 0, 262140
                    )
                } else {
                    // Skipping to the group end keeps the composer's group structure in step when
                    // no text is emitted.
                    composer.skipToGroupEnd()
                }
            }
            1 -> {
                if (composer.shouldExecute(changed and 1, (changed and 3) != 2)) {
                    // Unlike kind 0, no padding modifier is passed here. Value 1 reads "Delete 1
                    // chat" and value 2 reads "Delete 2 chats".
                    TextKt.Text_Nvy7gAk(
                        "Delete $value chat${if (value == 1) "" else "s"}",
                        null, 0L, 0L, null, null, null, 0L, null, 0L, 0, false, 0, 0, null,
                        composer, 0, 0, 262142
                    )
                } else {
                    composer.skipToGroupEnd()
                }
            }
            2 -> {
                if (composer.shouldExecute(changed and 1, (changed and 3) != 2)) {
                    // With value 3 this reads "Delete 3 selected chats? This cannot be undone."
                    TextKt.Text_Nvy7gAk(
                        "Delete $value selected chat${if (value == 1) "" else "s"}? This cannot be undone.",
                        null, 0L, 0L, null, null, null, 0L, null, 0L, 0, false, 0, 0, null,
                        composer, 0, 0, 262142
                    )
                } else {
                    composer.skipToGroupEnd()
                }
            }
            else -> {
                if (composer.shouldExecute(changed and 1, (changed and 3) != 2)) {
                    // Kinds 3 and up, and also negative kinds, reach this branch. value is
                    // resolved as a string resource id inside the composition.
                    TextKt.Text_Nvy7gAk(
                        stringResource(value, composer),
                        null, 0L, 0L, null, null, null, 0L, null, 0L, 0, false, 0, 0, null,
                        composer, 0, 0, 262142
                    )
                } else {
                    composer.skipToGroupEnd()
                }
            }
        }
    }
}
