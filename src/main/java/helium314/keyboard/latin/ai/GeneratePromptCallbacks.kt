/*
 * Packs three callback bodies into one single-argument function. Branch 0 marks a state as loading
 * and starts an AI request, on a new thread, for the model at the given list index. Branch 1
 * places each measured child of a box. Any other id registers one setting picker row per entry in
 * a lazy list.
 */
package helium314.keyboard.latin.ai

import android.content.SharedPreferences
import helium314.keyboard.compat.androidx.compose.foundation.layout.BoxKt
import helium314.keyboard.compat.androidx.compose.foundation.layout.BoxMeasurePolicy
import helium314.keyboard.compat.androidx.compose.foundation.layout.alignment
import helium314.keyboard.compat.androidx.compose.foundation.lazy.LazyListIntervalContent
import helium314.keyboard.compat.androidx.compose.foundation.lazy.items
import androidx.compose.runtime.MutableState
import helium314.keyboard.compat.androidx.compose.runtime.internal.ComposableLambdaImpl
import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.layout.MeasureScope
import androidx.compose.ui.layout.Placeable
import androidx.compose.ui.layout.Placeable.PlacementScope
import helium314.keyboard.latin.LatinIME
import helium314.keyboard.latin.utils.ToolbarKey
import helium314.keyboard.settings.Setting
import helium314.keyboard.settings.dialogs.SettingPickerItem
import helium314.keyboard.settings.screens.DebugScreenContentType
import java.util.ArrayList
import java.util.SortedSet
import kotlin.jvm.internal.Ref.IntRef

/**
 * Holds three unrelated callback bodies, picked by classId. The fields first to sixth hold what each
 * branch needs; the casts in each branch set the real types, so a wrong classId fails with a
 * ClassCastException.
 */
class GeneratePromptCallbacks : Function1<Any?, Unit> {
    // selects which body runs in invoke
    val classId: Int
    val first: Any?
    val second: Any?
    val third: Any?
    val fourth: Any?
    val fifth: Any?
    val sixth: Any?

    constructor(first: Any?, second: Any?, third: Any?, fourth: Any?, fifth: Any?, sixth: Any?, classId: Int) {
        this.classId = classId
        this.first = first
        this.second = second
        this.third = third
        this.fourth = fourth
        this.fifth = fifth
        this.sixth = sixth
    }

    /**
     * This constructor always sets classId to 2, so only the list-items branch runs. The arguments
     * are reordered so that the SortedSet lands in fourth and the String in third,
     * as that branch reads them.
     */
    constructor(entries: ArrayList<*>, onChange: Function0<*>, selected: SortedSet<*>, currentValue: String, setting: Setting, title: String) :
        this(entries, onChange, currentValue, selected, setting, title, 2)

    /**
     * arg is the only value not stored in a field: an Int index for branch 0, a PlacementScope for
     * 1 and a LazyListIntervalContent otherwise; every branch works only by side effects.
     */
    @Suppress("UNCHECKED_CAST")
    override fun invoke(arg: Any?) {
        when (classId) {
            0 -> {
                val models = first as ArrayList<*>
                val loading = second as MutableState<Boolean>
                val prompt = third as String
                val prefs = fourth as SharedPreferences
                val ime = fifth as LatinIME
                val editText = sixth as ImeEditText
                val index = arg as Int
                // Set before the thread starts, so the loading state is already true when the
                // request begins.
                loading.value = true
                // An index outside models throws here, before any handle is taken or thread
                // started.
                val modelValue = (models[index] as ModelItem).modelValue
                // The handle is obtained on the calling thread and passed into the task.
                val handle = AiCancelRegistry.start(ToolbarKey.AI_ASSIST)
                // the request runs off the main thread
                Thread(AiDialogResultTask(prompt, modelValue, prefs, handle, ime, editText, loading)).start()
            }
            1 -> {
                val placeables = first as Array<Placeable?>
                val measurables = second as List<*>
                val measureScope = third as MeasureScope
                val boxWidth = fourth as IntRef
                val boxHeight = fifth as IntRef
                val measurePolicy = sixth as BoxMeasurePolicy
                val placementScope = arg as PlacementScope
                var index = 0
                // Placeable i is paired with measurables[i]; with two placeables, entries 0 and 1
                // are used, and a null placeable fails the cast.
                for (placeable in placeables) {
                    // boxWidth and boxHeight are read for each child, so each child sees their
                    // values at placement time.
                    BoxKt.`_access$placeInBox`(placementScope, placeable as Placeable, measurables[index] as Measurable,
                        measureScope.layoutDirection, boxWidth.element, boxHeight.element, measurePolicy.alignment)
                    index++
                }
            }
            else -> {
                val entries = first as ArrayList<*>
                val onChange = second as () -> Unit
                val selected = fourth as SortedSet<*>
                val currentValue = third as String
                val setting = fifth as Setting
                val title = sixth as String
                val content = arg as LazyListIntervalContent
                // Example: 5 entries register 5 rows; with a null key, rows are keyed by position.
                val size = entries.size
                val contentType = DebugScreenContentType(1, entries)
                val itemContent = SettingPickerItem(entries, onChange, selected, currentValue, setting, title)
                // Each row composes the one SettingPickerItem instance, which holds the same
                // entries, selection and value for every position.
                content.items(size, null, contentType, ComposableLambdaImpl(802480018, true, itemContent))
            }
        }
    }
}
