/*
 * Draws one preset card as a column: a clickable header row with the preset's name, its model
 * label and an expand glyph, and, when expanded.value is true, an editor with name and prompt
 * fields, a model button and delete and save buttons. Every layout node is emitted by hand through
 * ComposerImpl in the same steps: start a reusable node, create or reuse it, set measure policy,
 * locals, key hash and modifier, then close it with end(true) in nesting order. Click and change
 * handlers are kept in the slot table and rebuilt only when the inputs they capture change. Edits
 * go into the editName, editModel and editPrompt states, which the save action receives together
 * with the preset list, index, prefs, presetsState and expanded.
 */
package helium314.keyboard.settings.screens

import android.content.SharedPreferences
import helium314.keyboard.compat.androidx.compose.foundation.ImageKt
import androidx.compose.foundation.layout.Arrangement
import helium314.keyboard.compat.androidx.compose.foundation.layout.spacedBy_D5KLDUw
import helium314.keyboard.compat.androidx.compose.foundation.layout.ColumnKt
import helium314.keyboard.compat.androidx.compose.foundation.layout.LayoutWeightElement
import helium314.keyboard.compat.androidx.compose.foundation.layout.OffsetKt
import helium314.keyboard.compat.androidx.compose.foundation.layout.RowKt
import helium314.keyboard.compat.androidx.compose.foundation.layout.SizeKt
import helium314.keyboard.compat.androidx.compose.foundation.layout.internal.InlineClassHelperKt
import helium314.keyboard.compat.androidx.compose.foundation.shape.RoundedCornerShapeKt
import helium314.keyboard.compat.androidx.compose.material3.BadgeKt
import helium314.keyboard.compat.androidx.compose.material3.ButtonDefaults
import helium314.keyboard.compat.androidx.compose.material3.ColorScheme
import helium314.keyboard.compat.androidx.compose.material3.ColorSchemeKt
import helium314.keyboard.compat.androidx.compose.material3.consume
import helium314.keyboard.compat.androidx.compose.material3.OutlinedTextFieldKt
import helium314.keyboard.compat.androidx.compose.material3.TextKt
import androidx.compose.material3.Typography
import helium314.keyboard.compat.androidx.compose.material3.TypographyKt
import helium314.keyboard.compat.androidx.compose.runtime.AnchoredGroupPath
import helium314.keyboard.compat.androidx.compose.runtime.`Composer$Companion`
import helium314.keyboard.compat.androidx.compose.runtime.ComposerImpl
import helium314.keyboard.compat.androidx.compose.runtime.currentCompositionLocalScope
import helium314.keyboard.compat.androidx.compose.runtime.end
import helium314.keyboard.compat.androidx.compose.runtime.shouldExecute
import androidx.compose.runtime.MutableState
import helium314.keyboard.compat.androidx.compose.runtime.internal.Expect_jvmKt
import helium314.keyboard.compat.androidx.compose.ui.AbsoluteAlignment
import helium314.keyboard.compat.androidx.compose.ui.`Alignment$Companion`
import helium314.keyboard.compat.androidx.compose.ui.`Modifier$Companion`
import helium314.keyboard.compat.androidx.compose.ui.`Modifier$_CC`
import androidx.compose.ui.graphics.Color
import helium314.keyboard.compat.androidx.compose.ui.graphics.`copy_wmQWz5c$default`
import helium314.keyboard.compat.androidx.compose.ui.node.`ComposeUiNode$Companion`
import androidx.compose.ui.text.font.FontWeight
import helium314.keyboard.latin.PresetSaveAction
import helium314.keyboard.latin.ai.IndexedItemAction
import helium314.keyboard.settings.ButtonTextLabel

/**
 * The MutableState fields are shared with the handlers built in invoke, so a handler that writes
 * one of them causes this card to recompose with the new value. index must be a valid position in
 * presets.
 */
class PresetCardContent(
    @JvmField val brandColor: Long,
    @JvmField val editName: MutableState<String>,
    @JvmField val modelOptions: List<Pair<String, String>>,
    @JvmField val editPrompt: MutableState<String>,
    @JvmField val expanded: MutableState<Boolean>,
    @JvmField val presets: List<CloudPreset>,
    @JvmField val index: Int,
    @JvmField val editModel: MutableState<String>,
    @JvmField val showModelPicker: MutableState<*>,
    @JvmField val prefs: SharedPreferences,
    @JvmField val presetsState: MutableState<*>
) : (Any?, Any?) -> Any {
    override fun invoke(composer: Any?, changed: Any?): Any {
        val impl = composer as ComposerImpl
        // changed must be an Int, or the cast throws ClassCastException.
        val intValue = changed as Int
        // The second argument is false only when the low two bits of changed are 2. If
        // shouldExecute returns false, the whole card is skipped through skipToGroupEnd at the
        // bottom and the previous output stays in place.
        if (impl.shouldExecute(intValue and 1, (intValue and 3) != 2)) {
            val top = Arrangement.Top
            val start = `Alignment$Companion`.Start
            val columnPolicy = ColumnKt.columnMeasurePolicy(top, start, impl, 0)
            val keyHash = impl.compositeKeyHashCode
            // Folds the 64-bit composite key hash into an Int by XORing the high 32 bits into the
            // low 32. For example, 0x0000000100000002 becomes 3.
            val hash = (keyHash xor (keyHash ushr 32)).toInt()
            val localMap = impl.currentCompositionLocalScope()
            val companion = `Modifier$Companion`.`$$INSTANCE`
            val columnModifier = AbsoluteAlignment.materializeModifier(impl, companion)
            val constructor = `ComposeUiNode$Companion`.Constructor
            // Every startReusableNode here needs a matching end(true). They close the title column,
            // the header row, the button row and this column, in that order.
            impl.startReusableNode()
            // On the first composition a new layout node is created. Later compositions reuse the
            // node already in this slot.
            if (impl.inserting) {
                impl.createNode(constructor)
            } else {
                impl.useNode()
            }
            val setMeasurePolicy = `ComposeUiNode$Companion`.SetMeasurePolicy
            AnchoredGroupPath.set_impl(impl, columnPolicy, setMeasurePolicy)
            val setLocals = `ComposeUiNode$Companion`.SetResolvedCompositionLocals
            AnchoredGroupPath.set_impl(impl, localMap, setLocals)
            val setKeyHash = `ComposeUiNode$Companion`.SetCompositeKeyHash
            // The key hash is written only when the node is new or the stored value differs, so an
            // unchanged node is not updated again.
            if (impl.inserting || impl.rememberedValue() != hash) {
                `Modifier$_CC`.m(hash, impl, hash, setKeyHash)
            }
            val setModifier = `ComposeUiNode$Companion`.SetModifier
            AnchoredGroupPath.set_impl(impl, columnModifier, setModifier)

            // header row, tapping it toggles the editor
            val headerWidth = SizeKt.fillMaxWidth(companion, 1.0f)
            // The toggle is built only when the slot is still Empty. After that the same object is
            // reused on every recomposition, with no change check on expanded.
            var toggleExpanded = impl.rememberedValue()
            val empty = `Composer$Companion`.Empty
            if (toggleExpanded === empty) {
                toggleExpanded = FlagToggle(expanded, 9)
                impl.updateRememberedValue(toggleExpanded)
            }
            // Makes the full width of the header clickable, and a tap runs the remembered toggle.
            val headerModifier = ImageKt.`clickable_oSLSa3U$default`(15, headerWidth, null, toggleExpanded as () -> Unit, false)
            // SpaceBetween places the title column at the start and the glyph at the end, both
            // centered vertically.
            val rowPolicy = RowKt.rowMeasurePolicy(Arrangement.SpaceBetween,
                    `Alignment$Companion`.CenterVertically, impl, 54)
            val rowKeyHash = impl.compositeKeyHashCode
            val rowHash = (rowKeyHash xor (rowKeyHash ushr 32)).toInt()
            val rowLocalMap = impl.currentCompositionLocalScope()
            val rowModifier = AbsoluteAlignment.materializeModifier(impl, headerModifier)
            impl.startReusableNode()
            if (impl.inserting) {
                impl.createNode(constructor)
            } else {
                impl.useNode()
            }
            AnchoredGroupPath.set_impl(impl, rowPolicy, setMeasurePolicy)
            AnchoredGroupPath.set_impl(impl, rowLocalMap, setLocals)
            if (impl.inserting || impl.rememberedValue() != rowHash) {
                `Modifier$_CC`.m(rowHash, impl, rowHash, setKeyHash)
            }
            AnchoredGroupPath.set_impl(impl, rowModifier, setModifier)
            // inlined weight validation
            if (!(1.0f > 0.0)) {
                InlineClassHelperKt.throwIllegalArgumentException("invalid weight; must be greater than zero")
            }
            // Weight 1.0 with fill set lets the title column take all the row width the glyph
            // leaves over.
            val weightElement = LayoutWeightElement(1.0f, true)
            val titlePolicy = ColumnKt.columnMeasurePolicy(top, start, impl, 0)
            val titleKeyHash = impl.compositeKeyHashCode
            val titleHash = (titleKeyHash xor (titleKeyHash ushr 32)).toInt()
            val titleLocalMap = impl.currentCompositionLocalScope()
            val titleModifier = AbsoluteAlignment.materializeModifier(impl, weightElement)
            impl.startReusableNode()
            if (impl.inserting) {
                impl.createNode(constructor)
            } else {
                impl.useNode()
            }
            AnchoredGroupPath.set_impl(impl, titlePolicy, setMeasurePolicy)
            AnchoredGroupPath.set_impl(impl, titleLocalMap, setLocals)
            if (impl.inserting || impl.rememberedValue() != titleHash) {
                `Modifier$_CC`.m(titleHash, impl, titleHash, setKeyHash)
            }
            AnchoredGroupPath.set_impl(impl, titleModifier, setModifier)
            // Throws IndexOutOfBoundsException if index is outside presets. Names that are empty
            // or only whitespace show the fallback text.
            val name = presets[index].name
            val displayName = if (name.isBlank()) "Unnamed preset" else name
            val labelMedium = (impl.consume(TypographyKt.LocalTypography) as Typography).labelMedium
            val weight = FontWeight.Bold
            TextKt.Text_Nvy7gAk(displayName, null, brandColor, 0L, null, weight, null, 0L, null, 0L, 0, false, 0, 0, labelMedium, impl,
                    1572864, 0, 131002)
            // Each pair in modelOptions is matched on its second value and shows its first, and
            // the first match wins. For example, with ("Fast", "m1") in the list and model "m1",
            // the card shows "Fast". A model with no match is shown as its raw value.
            val pair = modelOptions.firstOrNull { it.second == presets[index].model }
            val modelName = pair?.first ?: presets[index].model
            val localTypography = TypographyKt.LocalTypography
            val bodySmall = (impl.consume(localTypography) as Typography).bodySmall
            // The model line uses a copy of the theme's onSurface color made with 0.6, so it
            // stands apart from the name in brandColor.
            TextKt.Text_Nvy7gAk(modelName, null,
                    Color.`copy_wmQWz5c$default`(0.6f,
                    (impl.consume(ColorSchemeKt.LocalColorScheme) as ColorScheme).onSurface), 0L, null, null, null, 0L,
                    null, 0L, 0, false, 0, 0, bodySmall, impl, 0, 0, 131066)
            // Closes the title column, so the glyph below becomes the row's second child.
            impl.end(true)
            // The glyph is picked from expanded.value on each composition, so it flips after the
            // toggle changes that state.
            TextKt.Text_Nvy7gAk(if (expanded.value) "\u25b2" else "\u25bc", null, brandColor, 0L, null,
                    null, null, 0L, null, 0L, 0, false, 0, 0, (impl.consume(localTypography) as Typography).labelMedium, impl, 0,
                    0, 131066)
            // Closes the header row. Everything after this is a sibling of the header inside the
            // outer column.
            impl.end(true)
            // The two branches use replace groups with different keys, so expanded and collapsed
            // content never share slots. Either group is closed by the end(false) after the
            // branch.
            if (expanded.value) {
                // editor for the expanded preset
                impl.startReplaceGroup(1737618603)
                val nameValue = editName.value
                val nameColors = SettingsFieldsKt.brandOutlinedTextFieldColors_ek8zF_U(brandColor, impl)
                val nameWidth = SizeKt.fillMaxWidth(companion, 1.0f)
                val spacing = 8f
                // Mask 13 leaves start, end and bottom at their defaults and sets only the top
                // padding, so the field sits 8 below the header.
                val nameModifier = OffsetKt.`padding_qDBjuR0$default`(nameWidth, 0.0f, spacing, 0.0f, 0.0f, 13)
                val nameChanged = impl.changed(editName)
                var onNameChange = impl.rememberedValue()
                // The handler is rebuilt whenever a different editName instance arrives, so it
                // always writes into the state the field reads.
                if (nameChanged || onNameChange === empty) {
                    onNameChange = TextFieldChange(editName, 8)
                    impl.updateRememberedValue(onNameChange)
                }
                OutlinedTextFieldKt.OutlinedTextField(nameValue, onNameChange as (String) -> Unit, nameModifier, false, false, null,
                        presetNameLabel, null, null, null, null, false, null, null, null, true, 0, 0,
                        null, nameColors, impl, 1573248, 12582912, 4063160)
                // Uses the same lookup as the header, but against editModel. The button therefore
                // shows the model being edited, which can differ from the saved one until save
                // runs.
                val selectedPair = modelOptions.firstOrNull { it.second == editModel.value }
                val selectedModelName = selectedPair?.first ?: editModel.value
                val modelButtonColors = BrandColorsKt.brandOutlinedButtonColors(impl)
                val modelButtonShape = RoundedCornerShapeKt.RoundedCornerShape_0680j_4(spacing)
                val modelButtonModifier = OffsetKt.`padding_qDBjuR0$default`(SizeKt.fillMaxWidth(companion, 1.0f), 0.0f, spacing,
                        0.0f, 0.0f, 13)
                // Like the header toggle, this handler is built once and reused without a change
                // check on showModelPicker.
                var openModelPicker = impl.rememberedValue()
                if (openModelPicker === empty) {
                    openModelPicker = FlagToggle(showModelPicker, 15)
                    impl.updateRememberedValue(openModelPicker)
                }
                // The button's content lambda is remembered under a fixed key and shows the
                // selected model label.
                BadgeKt.OutlinedButton(openModelPicker as () -> Unit, modelButtonModifier, false, modelButtonShape, modelButtonColors, null, null,
                        Expect_jvmKt.rememberComposableLambda(-1995811174,
                        ButtonTextLabel(selectedModelName, 5), impl), impl, 805306422, 484)
                val promptValue = editPrompt.value
                // heightIn keeps the prompt field between 80 and 200 in height, with the same top
                // padding of 8 as the name field.
                val promptModifier = SizeKt.heightIn_VpY3zN4(OffsetKt.`padding_qDBjuR0$default`(SizeKt.fillMaxWidth(companion,
                        1.0f), 0.0f, spacing, 0.0f, 0.0f, 13), 80f, 200f)
                val promptStyle = (impl.consume(TypographyKt.LocalTypography) as Typography).bodySmall
                val promptColors = SettingsFieldsKt.brandOutlinedTextFieldColors_ek8zF_U(brandColor, impl)
                val promptChanged = impl.changed(editPrompt)
                var onPromptChange = impl.rememberedValue()
                // Built the same way as the name handler: it is rebuilt when the editPrompt
                // instance changes or on the first composition.
                if (promptChanged || onPromptChange === empty) {
                    onPromptChange = TextFieldChange(editPrompt, 9)
                    impl.updateRememberedValue(onPromptChange)
                }
                OutlinedTextFieldKt.OutlinedTextField(promptValue, onPromptChange as (String) -> Unit, promptModifier, false, false, promptStyle,
                        presetPromptLabel, null, null, null, null, false, null, null, null, false, 0, 3,
                        null, promptColors, impl, 1573248, 805306368, 3669912)

                // delete and save buttons
                val buttonRowWidth = OffsetKt.`padding_qDBjuR0$default`(SizeKt.fillMaxWidth(companion, 1.0f), 0.0f, spacing,
                        0.0f, 0.0f, 13)
                val horizontalStart = Arrangement.Start
                // spacedBy(8) puts an 8 gap between the delete and save buttons. Top alignment
                // lines up their top edges.
                val buttonRowPolicy = RowKt.rowMeasurePolicy(Arrangement.spacedBy_D5KLDUw(spacing),
                        `Alignment$Companion`.Top, impl, 6)
                val buttonRowKeyHash = impl.compositeKeyHashCode
                val buttonRowHash = (buttonRowKeyHash xor (buttonRowKeyHash ushr 32)).toInt()
                val buttonRowLocalMap = impl.currentCompositionLocalScope()
                val buttonRowModifier = AbsoluteAlignment.materializeModifier(impl, buttonRowWidth)
                val buttonRowConstructor = `ComposeUiNode$Companion`.Constructor
                impl.startReusableNode()
                if (impl.inserting) {
                    impl.createNode(buttonRowConstructor)
                } else {
                    impl.useNode()
                }
                AnchoredGroupPath.set_impl(impl, buttonRowPolicy, `ComposeUiNode$Companion`.SetMeasurePolicy)
                AnchoredGroupPath.set_impl(impl, buttonRowLocalMap, `ComposeUiNode$Companion`.SetResolvedCompositionLocals)
                val buttonRowSetKeyHash = `ComposeUiNode$Companion`.SetCompositeKeyHash
                if (impl.inserting || impl.rememberedValue() != buttonRowHash) {
                    `Modifier$_CC`.m(buttonRowHash, impl, buttonRowHash, buttonRowSetKeyHash)
                }
                AnchoredGroupPath.set_impl(impl, buttonRowModifier, `ComposeUiNode$Companion`.SetModifier)
                val contentPadding = ButtonDefaults.ContentPadding
                // The delete button takes the theme's error color, so it looks different from the
                // brand-colored save button.
                val deleteColors = ButtonDefaults.outlinedButtonColors_ro_MJ88((impl.consume(ColorSchemeKt.LocalColorScheme) as ColorScheme).error,
                        impl)
                val deleteShape = RoundedCornerShapeKt.RoundedCornerShape_0680j_4(spacing)
                // A non-short-circuit or is used so that every changed call runs on every
                // composition and each keeps its own slot in step. Only presets, index and prefs
                // are checked, so a new presetsState instance alone does not rebuild the handler.
                val deleteChanged = impl.changedInstance(presets) or impl.changed(index) or impl.changedInstance(prefs)
                var onDelete = impl.rememberedValue()
                if (deleteChanged || onDelete === empty) {
                    // The delete action captures the list, the position, prefs and presetsState as
                    // they are at the time it is built.
                    onDelete = IndexedItemAction(presets, index, prefs, presetsState, 4)
                    impl.updateRememberedValue(onDelete)
                }
                BadgeKt.OutlinedButton(onDelete as () -> Unit, null, false, deleteShape, deleteColors, null, null,
                        presetDeleteLabel, impl, 805306368, 486)
                val saveColors = BrandColorsKt.brandButtonColors(impl)
                val saveShape = RoundedCornerShapeKt.RoundedCornerShape_0680j_4(spacing)
                // The save handler is rebuilt when any of the six listed inputs changes.
                // presetsState and expanded are captured but not checked.
                val saveChanged = impl.changedInstance(presets) or impl.changed(index) or impl.changed(editName) or impl.changed(editModel) or
                        impl.changed(editPrompt) or impl.changedInstance(prefs)
                var onSave = impl.rememberedValue()
                if (saveChanged || onSave === empty) {
                    // The save action receives the edit states themselves, not their current
                    // values, so it reads whatever they hold when it runs.
                    onSave = PresetSaveAction(presets, index, editName, editModel, editPrompt, prefs, presetsState,
                            expanded)
                    impl.updateRememberedValue(onSave)
                }
                BadgeKt.Button(onSave as () -> Unit, null, false, saveShape, saveColors, null, null, null,
                        presetSaveLabel, impl, 805306368, 486)
                // Closes the button row and leaves the expanded replace group open for the
                // end(false) below.
                impl.end(true)
            } else {
                // The collapsed branch opens an empty group under its own key, so switching
                // branches replaces the editor's slots and does not reuse them.
                impl.startReplaceGroup(1668926261)
            }
            impl.end(false)
            // Closes the outer column opened at the top, the last of the four reusable nodes.
            impl.end(true)
        } else {
            // When the card is skipped, the composer jumps past its group and keeps the nodes
            // emitted earlier.
            impl.skipToGroupEnd()
        }
        return Unit
    }
}
