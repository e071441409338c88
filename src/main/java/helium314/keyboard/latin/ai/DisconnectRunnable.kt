/*
 * Disconnects an HTTP connection from a Runnable and swallows any exception; both kinds do the
 * same thing.
 */
package helium314.keyboard.latin.ai

import java.net.HttpURLConnection

class DisconnectRunnable(
    private val connection: HttpURLConnection,
    private val kind: Int,
) : Runnable {
  override fun run(): Unit =
      when (kind) {
        0 ->
            try {
              connection.disconnect()
            } catch (_: Exception) {}
        else ->
            try {
              connection.disconnect()
            } catch (_: Exception) {}
      }
}
