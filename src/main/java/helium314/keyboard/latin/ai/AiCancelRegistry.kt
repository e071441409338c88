package helium314.keyboard.latin.ai

import helium314.keyboard.latin.utils.ToolbarKey
import java.util.concurrent.ConcurrentHashMap

/** One running AI request per toolbar key; starting a new one or cancel() marks the previous handle cancelled. */
object AiCancelRegistry {
    class CancelHandle(val key: ToolbarKey) {
        @Volatile var cancelled = false
    }

    private val running = ConcurrentHashMap<ToolbarKey, CancelHandle>()

    fun start(key: ToolbarKey): CancelHandle {
        val handle = CancelHandle(key)
        running.put(key, handle)?.cancelled = true
        return handle
    }

    fun isCancelled(handle: CancelHandle) = handle.cancelled

    fun clear(handle: CancelHandle) { running.remove(handle.key, handle) }

    /** Cancels the request running for [key]; false when none runs. */
    fun cancel(key: ToolbarKey): Boolean {
        val handle = running.remove(key) ?: return false
        handle.cancelled = true
        return true
    }
}
