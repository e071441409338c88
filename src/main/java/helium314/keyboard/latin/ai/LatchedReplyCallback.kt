/*
 * Hands a reply string to a thread waiting on a CountDownLatch. The result is stored in the shared
 * reference before countDown, so a thread returning from await sees it. Kinds 0 and 2 store the
 * text unchanged, while 1 and any other kind replace an empty reply with "Cancelled".
 */
package helium314.keyboard.latin.ai

import java.util.concurrent.CountDownLatch
import kotlin.jvm.internal.Ref

class LatchedReplyCallback(
    val result: Ref.ObjectRef<String>,
    val latch: CountDownLatch,
    val kind: Int,
) : (String) -> Unit {

    override fun invoke(text: String) {
        when (kind) {
            0 -> {
                result.element = text
                latch.countDown()
            }
            1 -> {
                var message = text
                if (message.length <= 0) {
                    message = "Cancelled"
                }
                result.element = message
                latch.countDown()
            }
            2 -> {
                result.element = text
                latch.countDown()
            }
            else -> {
                var message = text
                if (message.length <= 0) {
                    message = "Cancelled"
                }
                result.element = message
                latch.countDown()
            }
        }
    }
}
