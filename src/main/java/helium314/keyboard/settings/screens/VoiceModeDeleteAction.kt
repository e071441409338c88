/*
 * Packs two unrelated zero-argument actions into one Function0, chosen by the classId that each
 * secondary constructor sets. The SharedPreferences form (classId 0) removes the entry at index
 * from a list and saves the rest through VoicePromptsSection.saveCustomModes. It then shifts the
 * stored "ai_voice_mode" so that it still names the same mode. The SelectableInfo form (classId 1)
 * takes the word around index, clamps both of its ends to the line given by the lazy value, and
 * returns the anchor for whichever end suits the handle. Fields are typed Any and cast in invoke,
 * so each branch relies on its constructor's argument order.
 */
package helium314.keyboard.settings.screens

import android.content.SharedPreferences
import androidx.compose.foundation.text.selection.CrossStatus
import androidx.compose.foundation.text.selection.SelectableInfo
import androidx.compose.foundation.text.selection.SelectionLayout
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.MultiParagraph
import androidx.compose.ui.text.TextLayoutResult

class VoiceModeDeleteAction private constructor(
    private val classId: Int,
    private val subject: Any,
    private val index: Int,
    private val context: Any,
    private val reference: Int,
    private val holder: Any
) : Function0<Any> {
    /**
     * Watch the argument order: i becomes index, i2 becomes reference, and the selection layout is
     * stored as context.
     */
    constructor(textFieldState: SelectableInfo, i: Int, i2: Int, selectionLayout: SelectionLayout, value: Lazy<*>) : this(
        1,
        textFieldState,
        i,
        selectionLayout,
        i2,
        value
    ) {
    }

    /**
     * currentMode is stored as reference, and invoke adds it to index to get the overall mode
     * number of the deleted entry.
     */
    constructor(
        preferences: List<*>,
        index: Int,
        prefs: SharedPreferences,
        currentMode: Int,
        listState: MutableState<*>
    ) : this(0, preferences, index, prefs, currentMode, listState) {
    }

    override fun invoke(): Any {
        when (this.classId) {
            0 -> {
                // toMutableList makes a copy, so the removal does not change the list that was
                // passed in.
                val newList = (subject as List<*>).toMutableList()
                newList.removeAt(index)
                val prefs = context as SharedPreferences
                @Suppress("UNCHECKED_CAST")
                VoicePromptsSection.saveCustomModes(prefs, holder as MutableState<*>, newList as MutableList<String>)
                // keep the selected voice mode pointing at the same entry after the removal
                val currentMode = prefs.getInt("ai_voice_mode", 0)
                // Example: with reference 5 and index 2, the deleted mode is 7. A saved mode of 7
                // falls back to 0, a mode of 9 becomes 8, and modes below 7 stay unchanged.
                val deletedBuiltinIndex = reference + index
                if (currentMode == deletedBuiltinIndex) {
                    val editor = prefs.edit()
                    editor.putInt("ai_voice_mode", 0)
                    editor.apply()
                } else if (currentMode > deletedBuiltinIndex) {
                    val editor2 = prefs.edit()
                    editor2.putInt("ai_voice_mode", currentMode - 1)
                    editor2.apply()
                }
                return Unit
            }
            else -> {
                val info = subject as SelectableInfo
                val layout = context as SelectionLayout
                // Forcing the lazy value here requires it to be a Number, which is then used as a
                // line index.
                val firstLineBoundaryOfWrap = (holder as Lazy<*>).value as Number
                val intValue = firstLineBoundaryOfWrap.toInt()
                val isStartHandle = layout.isStartHandle
                val isCrossed = layout.crossStatus == CrossStatus.CROSSED
                val wordBoundary = info.textLayoutResult.getWordBoundary(index)
                val textLayoutResult: TextLayoutResult = info.textLayoutResult
                val multiParagraph: MultiParagraph = textLayoutResult.multiParagraph
                // clamp the word boundaries to the line given by the lazy value
                val rawBoundary = wordBoundary.start
                val lineForOffset = multiParagraph.getLineForOffset(rawBoundary)
                val lineCount = multiParagraph.lineCount
                // Keep the word start if it already lies on that line. Otherwise use the line's
                // start, falling back to the last line when the index is at or past lineCount.
                val offset = if (lineForOffset == intValue) {
                    rawBoundary
                } else if (intValue >= lineCount) {
                    textLayoutResult.getLineStart(lineCount - 1)
                } else {
                    textLayoutResult.getLineStart(intValue)
                }
                val rawEnd = wordBoundary.end
                // The word end is clamped the same way, using the line end with visibleEnd false.
                val endOffset = if (multiParagraph.getLineForOffset(rawEnd) == intValue) {
                    rawEnd
                } else if (intValue >= lineCount) {
                    multiParagraph.getLineEnd(lineCount - 1, false)
                } else {
                    multiParagraph.getLineEnd(intValue, false)
                }
                // When one clamped end already equals reference, the anchor is placed at the
                // opposite end.
                return if (offset == reference) {
                    info.anchorForOffset(endOffset)
                } else if (endOffset == reference) {
                    info.anchorForOffset(offset)
                } else {
                    // Otherwise the handle direction decides. If isStartHandle xor isCrossed,
                    // endOffset is chosen only when index is past endOffset; if not, endOffset is
                    // chosen once index reaches offset. Example: with offset 4, endOffset 9,
                    // neither flag set and index 6, the anchor is at 9.
                    info.anchorForOffset(if (if (isStartHandle xor isCrossed) index > endOffset else index >= offset) endOffset else offset)
                }
            }
        }
    }
}
