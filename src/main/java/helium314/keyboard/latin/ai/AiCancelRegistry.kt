package helium314.keyboard.latin.ai

import helium314.keyboard.latin.utils.ToolbarKey
import java.net.HttpURLConnection
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Cancel handles of running AI requests: the open connection, the cancel flag and the token usage reported.
 * The keyboard runs one request per toolbar key: starting a new one or cancel() marks the previous handle cancelled.
 */
object AiCancelRegistry {
    data class TokenUsage(val promptTokens: Int, val completionTokens: Int)

    class CancelHandle(
        @Volatile var connection: HttpURLConnection? = null,
        val cancelled: AtomicBoolean? = AtomicBoolean(false),
        @Volatile var tokenUsage: TokenUsage? = null,
        val key: ToolbarKey? = null,
    )

    private val running = ConcurrentHashMap<ToolbarKey, CancelHandle>()

    fun start(key: ToolbarKey): CancelHandle {
        val handle = CancelHandle(key = key)
        running.put(key, handle)?.cancelled?.set(true)
        return handle
    }

    fun isCancelled(handle: CancelHandle) = handle.cancelled?.get() == true

    /** The request is over: the handle lets go of its connection and its key. */
    fun clear(handle: CancelHandle) {
        handle.connection = null
        handle.key?.let { running.remove(it, handle) }
    }

    /** Cancels the request running for [key]; false when none runs. */
    fun cancel(key: ToolbarKey): Boolean {
        val handle = running.remove(key) ?: return false
        handle.cancelled?.set(true)
        return true
    }
}
