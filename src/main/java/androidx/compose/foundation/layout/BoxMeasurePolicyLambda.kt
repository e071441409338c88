/*
 * A single function object picks one of three bodies by classId, and each body reads its six
 * captured values by position, casting them to the types it expects. Body 0 places children that
 * have already been measured inside a box. Bodies 1 and 2 add a run of lazy-list items to the
 * LazyListIntervalContent passed in. Callers must give a classId together with values in the
 * matching order, because a mismatch shows up only as a ClassCastException when invoke runs. Every
 * branch returns Unit.
 */
package androidx.compose.foundation.layout

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.foundation.lazy.LazyListIntervalContent
import androidx.compose.runtime.`Latch$await$2$2`
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.internal.ComposableLambdaImpl
import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.layout.MeasureScope
import androidx.compose.ui.layout.Placeable
import helium314.keyboard.latin.AppUpgradeLambda
import helium314.keyboard.settings.`SearchScreenKt$SearchScreen$lambda$6$0$2$1$0$0$$inlined$items$default$3`
import helium314.keyboard.settings.Setting
import helium314.keyboard.settings.dialogs.`ColorThemePickerDialogKt$ColorThemePickerDialog$lambda$7$0$0$0$$inlined$items$default$4`
import helium314.keyboard.settings.dialogs.`CustomizeIconsDialogKt$CustomizeIconsDialog$lambda$13$0$$inlined$items$default$4`
import helium314.keyboard.settings.screens.`DebugScreenKt$DebugScreen$lambda$2$0$0$$inlined$items$default$2`
import java.util.SortedSet
import kotlin.jvm.internal.Ref

// Shared lambda class; classId selects which of the merged lambda bodies runs.
class BoxMeasurePolicyLambda(
    val value0: Any?,
    val value1: Any?,
    val value2: Any?,
    val value3: Any?,
    val value4: Any?,
    val value5: Any?,
    val classId: Int,
) : (Any?) -> Any? {
    /**
     * The argument is a Placeable.PlacementScope in branch 0 and a LazyListIntervalContent in the
     * other branches.
     */
    override fun invoke(p1: Any?): Any? {
        return when (classId) {
            0 -> {
                val placeables = value0 as Array<Placeable>
                val measurables = value1 as List<*>
                val scope = value2 as MeasureScope
                val contentWidth = value3 as Ref.IntRef
                val contentHeight = value4 as Ref.IntRef
                val outer2 = value5 as BoxMeasurePolicy
                val placementScope = p1 as Placeable.PlacementScope
                var index = 0
                // Placeables and measurables are walked in parallel by index, so placeable i is
                // aligned with the data of measurable i, and measurables must be at least as long
                // as placeables.
                for (place in placeables) {
                    // The box size is read from the IntRefs at placement time, so any value
                    // written to them after capture is the one used.
                    placeInBox(placementScope, place, measurables[index] as Measurable, scope.layoutDirection, contentWidth.element, contentHeight.element, outer2.alignment)
                    index += 1
                }
                Unit
            }
            1 -> {
                val saveableTestLanguages = value0 as ArrayList<*>
                val sortedLanguagesButton = value1 as () -> Any?
                val selectedLanguages = value2 as SortedSet<*>
                val selectedLanguage = value3 as String
                val setting = value4 as Setting
                val locale = value5 as String
                val content = p1 as LazyListIntervalContent
                // The item count is the list size at invoke time, so an empty list adds zero
                // items.
                val size = saveableTestLanguages.size
                val contentType = `DebugScreenKt$DebugScreen$lambda$2$0$0$$inlined$items$default$2`(1, saveableTestLanguages)
                val itemContent = `ColorThemePickerDialogKt$ColorThemePickerDialog$lambda$7$0$0$0$$inlined$items$default$4`(saveableTestLanguages, sortedLanguagesButton, selectedLanguages, selectedLanguage, setting, locale)
                // A null key means these items are identified by their position in the list.
                content.items(size, null, contentType, ComposableLambdaImpl(802480018, itemContent, true))
                Unit
            }
            else -> {
                // Any classId other than 0 or 1 runs this body.
                val itemsState = value0 as MutableState<*>
                val selectedLanguage = value1 as MutableState<*>
                val keptCustomizableLayouts = value2 as Ref.ObjectRef<*>
                val prefs = value3 as SharedPreferences
                val context = value4 as Context
                val name = value5 as String
                val content = p1 as LazyListIntervalContent
                // The state is read once per call, and that one list feeds the count, key, content
                // type and item content, so all four agree.
                val value = itemsState.value as List<*>
                val keySelector = AppUpgradeLambda(24)
                val size = value.size
                // Unlike branch 1, this branch passes a key built from keySelector over the list,
                // so items are not identified by position alone.
                val key = `Latch$await$2$2`(keySelector, 6, value)
                val contentType = `SearchScreenKt$SearchScreen$lambda$6$0$2$1$0$0$$inlined$items$default$3`(1, value)
                val itemContent = `CustomizeIconsDialogKt$CustomizeIconsDialog$lambda$13$0$$inlined$items$default$4`(value, selectedLanguage, keptCustomizableLayouts, prefs, context, name, itemsState)
                content.items(size, key, contentType, ComposableLambdaImpl(802480018, itemContent, true))
                Unit
            }
        }
    }
}
