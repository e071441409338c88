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
import helium314.keyboard.settings.dialogs.ColorThemePickerDialogItemsDefault4
import helium314.keyboard.settings.screens.DebugScreenItemsDefault2
import java.util.ArrayList
import java.util.SortedSet
import kotlin.jvm.internal.Ref.IntRef

/**
 * Holds three unrelated callback bodies, picked by classId. Field names do not describe what each
 * branch stores; the casts in each branch set the real types, so a wrong classId fails with a
 * ClassCastException.
 */
class GeneratePromptCallbacks : Function1<Any?, Unit> {
    // selects which of the merged lambda bodies runs in invoke
    val classId: Int
    val `$imePackage`: Any?
    val `$isLoading$delegate`: Any?
    val `$summary$delegate`: Any?
    val `$prefs`: Any?
    val `$spinnerValues`: Any?
    val `$title$delegate`: Any?

    constructor(`$imePackage`: Any?, `$isLoading$delegate`: Any?, `$summary$delegate`: Any?, `$prefs`: Any?, `$spinnerValues`: Any?, `$title$delegate`: Any?, classId: Int) {
        this.classId = classId
        this.`$imePackage` = `$imePackage`
        this.`$isLoading$delegate` = `$isLoading$delegate`
        this.`$summary$delegate` = `$summary$delegate`
        this.`$prefs` = `$prefs`
        this.`$spinnerValues` = `$spinnerValues`
        this.`$title$delegate` = `$title$delegate`
    }

    /**
     * This constructor always sets classId to 2, so only the list-items branch runs. The arguments
     * are reordered so that the SortedSet lands in `$prefs` and the String in `$summary$delegate`,
     * as that branch reads them.
     */
    constructor(`$imePackage`: ArrayList<*>, `$isLoading$delegate`: Function0<*>, `$prefs`: SortedSet<*>, `$summary$delegate`: String, `$spinnerValues`: Setting, `$title$delegate`: String) :
        this(`$imePackage`, `$isLoading$delegate`, `$summary$delegate`, `$prefs`, `$spinnerValues`, `$title$delegate`, 2)

    @Suppress("UNCHECKED_CAST")
    override fun invoke(arg: Any?) {
        when (classId) {
            0 -> {
                val models = `$imePackage` as ArrayList<*>
                val loading = `$isLoading$delegate` as MutableState<Boolean>
                val prompt = `$summary$delegate` as String
                val prefs = `$prefs` as SharedPreferences
                val ime = `$spinnerValues` as LatinIME
                val editText = `$title$delegate` as ImeEditText
                // arg is an index into models and must be in range, or models[index] throws before
                // the worker thread starts.
                val index = arg as Int
                // Loading is set before the thread starts, so the UI shows it at once and the
                // worker gets the same state object.
                loading.value = true
                val modelValue = (models[index] as ModelItem).modelValue
                // The handle is registered on the calling thread, before the worker exists, and is
                // passed to it.
                val handle = ReminderStore.cancelRegistry.start(ToolbarKey.AI_ASSIST)
                // the request runs off the main thread
                Thread(AiDialogResultTask(prompt, modelValue, prefs, handle, ime, editText, loading)).start()
            }
            // Each placeable is paired with the measurable at the same index. Both lists must have
            // the same order and length, and every slot must be filled: a null placeable fails the
            // cast.
            1 -> {
                val placeables = `$imePackage` as Array<Placeable?>
                val measurables = `$isLoading$delegate` as List<*>
                val measureScope = `$summary$delegate` as MeasureScope
                val boxWidth = `$prefs` as IntRef
                val boxHeight = `$spinnerValues` as IntRef
                val measurePolicy = `$title$delegate` as BoxMeasurePolicy
                val placementScope = arg as PlacementScope
                var index = 0
                for (placeable in placeables) {
                    BoxKt.`_access$placeInBox`(placementScope, placeable as Placeable, measurables[index] as Measurable,
                        measureScope.layoutDirection, boxWidth.element, boxHeight.element, measurePolicy.alignment)
                    index++
                }
            }
            else -> {
                val entries = `$imePackage` as ArrayList<*>
                val onChange = `$isLoading$delegate` as () -> Unit
                val selected = `$prefs` as SortedSet<*>
                val currentValue = `$summary$delegate` as String
                val setting = `$spinnerValues` as Setting
                val title = `$title$delegate` as String
                val content = arg as LazyListIntervalContent
                val size = entries.size
                val contentType = DebugScreenItemsDefault2(1, entries)
                val itemContent = ColorThemePickerDialogItemsDefault4(entries, onChange, selected, currentValue, setting, title)
                // The item count equals entries.size and no key function is given, so items are
                // identified by position.
                content.items(size, null, contentType, ComposableLambdaImpl(802480018, true, itemContent))
            }
        }
    }
}
