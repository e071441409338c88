/*
 * Binds a result string to its callback as a postable Runnable.
 */
package helium314.keyboard.latin.ai

internal class ResultCallbackRunnable(
    private val onResult: (String) -> Unit,
    private val result: String
) : Runnable {
    override fun run() {
        onResult(result)
    }
}
