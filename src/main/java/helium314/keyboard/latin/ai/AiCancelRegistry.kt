package helium314.keyboard.latin.ai

import java.net.HttpURLConnection
import java.util.concurrent.atomic.AtomicBoolean

/** Cancel handles of running AI requests: the open connection, the cancel flag and the token usage reported. */
object AiCancelRegistry {
    data class TokenUsage(val promptTokens: Int, val completionTokens: Int)

    class CancelHandle(
        @Volatile var connection: HttpURLConnection? = null,
        val cancelled: AtomicBoolean? = AtomicBoolean(false),
        @Volatile var tokenUsage: TokenUsage? = null,
    )

    fun isCancelled(handle: CancelHandle) = handle.cancelled?.get() == true

    /** The request is over: the handle lets go of its connection. */
    fun clear(handle: CancelHandle) { handle.connection = null }
}
