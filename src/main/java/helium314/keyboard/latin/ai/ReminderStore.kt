package helium314.keyboard.latin.ai

import helium314.keyboard.latin.utils.ToolbarKey

/** The keyboard callers reach the cancel registry under this name too. */
object ReminderStore {
    val cancelRegistry = AiCancelRegistry

    fun start(key: ToolbarKey) = AiCancelRegistry.start(key)

    fun isCancelled(handle: AiCancelRegistry.CancelHandle) = AiCancelRegistry.isCancelled(handle)
}
