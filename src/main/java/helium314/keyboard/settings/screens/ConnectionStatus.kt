/*
 * Models a connection check as idle, in progress, connected with a model count, or failed with a
 * message.
 */
package helium314.keyboard.settings.screens

/** State of a server connection check. */
sealed class ConnectionStatus {
    data object Idle : ConnectionStatus()
    data object Connecting : ConnectionStatus()
    data class Connected(val details: String?, val modelCount: Int) : ConnectionStatus()
    data class Failed(val error: String) : ConnectionStatus()
}
