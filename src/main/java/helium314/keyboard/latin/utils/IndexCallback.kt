package helium314.keyboard.latin.utils

import androidx.compose.foundation.text.selection.SelectableInfo

/** Variants 0 and 1 pass the offset to a callback, any other looks up the line at that offset. */
internal class IndexCallback(
  private val offset: Int,
  private val classId: Int,
  private val receiver: Any?,
) : () -> Any? {
  @Suppress("UNCHECKED_CAST")
  override operator fun invoke(): Any? {
    when(classId) {
      0 -> {
        // Unchecked cast, so a receiver of the wrong type fails only when this is invoked.
        val callback: (Int) -> Unit = receiver as (Int) -> Unit
        callback.invoke(offset)
        return Unit
      }
      1 -> {
        val callback: (Int) -> Unit = receiver as (Int) -> Unit
        callback.invoke(offset)
        return Unit
      }
      else -> {
        // Returns the zero-based index of the line that contains offset in the laid-out text.
        return (receiver as SelectableInfo).textLayoutResult.multiParagraph.getLineForOffset(offset)
      }
    }
  }
}
