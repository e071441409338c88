/*
 * Supplies the composable bodies for the chat controls, picked by classId: 0 draws a dimmed
 * full-screen scrim whose click runs a view model action, 1 draws the temperature panel, 2 draws
 * the selected model's name, and any other value draws the entries of a model dropdown. Each body
 * casts the composer and change flags back from untyped Function3 arguments. Callbacks are cached
 * in the composer's remembered slots and are rebuilt only when the view model instance changes, or
 * in the dropdown the item. Bodies 1 onward ask shouldExecute whether to run and otherwise call
 * skipToGroupEnd, and they close every group or node they open in the same pass.
 */
package helium314.keyboard.latin.ai

import helium314.keyboard.compat.androidx.compose.foundation.ImageKt
import helium314.keyboard.compat.androidx.compose.foundation.interaction.MutableInteractionSourceImpl
import androidx.compose.foundation.layout.Arrangement
import helium314.keyboard.compat.androidx.compose.foundation.layout.BoxKt
import helium314.keyboard.compat.androidx.compose.foundation.layout.ColumnKt
import helium314.keyboard.compat.androidx.compose.foundation.layout.HorizontalAlignElement
import helium314.keyboard.compat.androidx.compose.foundation.layout.OffsetKt
import helium314.keyboard.compat.androidx.compose.foundation.layout.RowKt
import helium314.keyboard.compat.androidx.compose.foundation.layout.SizeKt
import helium314.keyboard.compat.androidx.compose.material3.AndroidMenu_androidKt
import helium314.keyboard.compat.androidx.compose.material3.BadgeKt
import helium314.keyboard.compat.androidx.compose.material3.SliderDefaults
import helium314.keyboard.compat.androidx.compose.material3.SliderKt
import helium314.keyboard.compat.androidx.compose.material3.TextKt
import androidx.compose.material3.Typography
import helium314.keyboard.compat.androidx.compose.material3.TypographyKt
import helium314.keyboard.compat.androidx.compose.runtime.AnchoredGroupPath
import androidx.compose.runtime.Composer
import helium314.keyboard.compat.androidx.compose.runtime.ComposerImpl
import helium314.keyboard.compat.androidx.compose.runtime.internal.Expect_jvmKt
import helium314.keyboard.compat.androidx.compose.ui.AbsoluteAlignment
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import helium314.keyboard.compat.androidx.compose.ui.`Modifier$_CC`
import androidx.compose.ui.graphics.Color
import helium314.keyboard.compat.androidx.compose.ui.graphics.ColorKt
import helium314.keyboard.compat.androidx.compose.ui.graphics.`copy_wmQWz5c$default`
import helium314.keyboard.compat.androidx.compose.runtime.end
import helium314.keyboard.compat.androidx.compose.runtime.shouldExecute
import helium314.keyboard.compat.androidx.compose.runtime.currentCompositionLocalScope
import helium314.keyboard.compat.androidx.compose.ui.node.ComposeUiNode
import helium314.keyboard.settings.screens.brandTeal

class ConversationControls(
    val model: ChatViewModel,
    val classId: Int,
) : Function3<Any?, Any?, Any?, Any?> {

    override fun invoke(scopeArg: Any?, composerArg: Any?, changedArg: Any?): Any? {
        val companion = Modifier.Companion
        val empty = Composer.Companion.Empty
        // classId is fixed for each instance. Within a branch, remembered values are matched by
        // position, so adding or reordering rememberedValue calls shifts every later slot and
        // hands callbacks to the wrong use.
        when (classId) {
            0 -> {
                val composer = composerArg as ComposerImpl
                // Dimmed full-screen scrim; clicking it runs the view model callback
                val modifier = ImageKt.background_bw27NRU(
                    SizeKt.fillMaxSize(companion, 1.0f),
                    Color.`copy_wmQWz5c$default`(0.4f, Color.Black),
                    ColorKt.RectangleShape
                )
                // Reads the next remembered slot. On first composition it holds Empty, so the
                // value returned by `Modifier$_CC`.m is used instead; either way the result is
                // cast to MutableInteractionSourceImpl.
                val rememberedSource = composer.rememberedValue()
                val interactionSource = (if (rememberedSource === empty) `Modifier$_CC`.m(composer)
                    else rememberedSource) as MutableInteractionSourceImpl
                // changedInstance compares model with the instance seen in the last pass. A
                // different view model therefore forces a fresh ChatViewModelActions(model, 1)
                // rather than keeping a callback bound to the old one.
                val changedInstance = composer.changedInstance(model)
                var onDismiss = composer.rememberedValue()
                if (changedInstance || onDismiss === empty) {
                    onDismiss = ChatViewModelActions(model, 1)
                    composer.updateRememberedValue(onDismiss)
                }
                BoxKt.Box(
                    ImageKt.`clickable_O2vRcR0$default`(
                        modifier, interactionSource, null, false, null, onDismiss as Function0<*>, 28
                    ),
                    composer,
                    0
                )
                return Unit
            }
            1 -> {
                val composer = composerArg as ComposerImpl
                val changedFlags = changedArg as Int
                // Worked trace: changedFlags 16 masks to 16, so the second argument is false,
                // while 0 or 17 mask to 0 or 17, so it is true; the low bit is passed in
                // separately. When shouldExecute returns false, the whole panel is skipped with
                // skipToGroupEnd.
                if (composer.shouldExecute(changedFlags and 1, (changedFlags and 0x11) != 16)) {
                    // Column node holding the temperature controls
                    val columnModifier = OffsetKt.padding_VpY3zN4(companion, 16f, 8f)
                    val columnPolicy = ColumnKt.columnMeasurePolicy(
                        Arrangement.Top, Alignment.Companion.Start, composer, 0
                    )
                    val columnHashCode = composer.compositeKeyHashCode
                    // Folds the 64-bit composite key hash into an Int. For 0x100000002 the shifted
                    // value is 1, the xor gives 0x100000003, and toInt keeps 3.
                    val columnKeyHash = (columnHashCode xor (columnHashCode ushr 32)).toInt()
                    val columnLocals = composer.currentCompositionLocalScope()
                    val materializedColumn = AbsoluteAlignment.materializeModifier(composer, columnModifier)
                    val constructor = ComposeUiNode.Companion.Constructor
                    // Opens the column node, which stays open until the final end(true) of this
                    // branch. The header row, slider and caption are emitted as its children in
                    // between.
                    composer.startReusableNode()
                    // On first composition a node is created from Constructor. On later passes the
                    // existing node is reused and only the setters below touch it.
                    if (composer.inserting) {
                        composer.createNode(constructor)
                    } else {
                        composer.useNode()
                    }
                    val setMeasurePolicy = ComposeUiNode.Companion.SetMeasurePolicy
                    AnchoredGroupPath.set_impl(composer, columnPolicy, setMeasurePolicy)
                    val setLocals = ComposeUiNode.Companion.SetResolvedCompositionLocals
                    AnchoredGroupPath.set_impl(composer, columnLocals, setLocals)
                    val setKeyHash = ComposeUiNode.Companion.SetCompositeKeyHash
                    // The call below runs only while inserting or when the remembered value
                    // differs from columnKeyHash; an unchanged hash skips it.
                    if (composer.inserting || composer.rememberedValue() != columnKeyHash) {
                        `Modifier$_CC`.m(columnKeyHash, composer, columnKeyHash, setKeyHash)
                    }
                    val setModifier = ComposeUiNode.Companion.SetModifier
                    AnchoredGroupPath.set_impl(composer, materializedColumn, setModifier)

                    // Header row: label and optional reset button
                    val vertical = Alignment.Companion.CenterVertically
                    val spaceBetween = Arrangement.SpaceBetween
                    val rowModifier = SizeKt.fillMaxWidth(companion, 1.0f)
                    // SpaceBetween across the full width puts the label at the start and the reset
                    // button, when shown, at the end.
                    val rowPolicy = RowKt.rowMeasurePolicy(spaceBetween, vertical, composer, 54)
                    val rowHashCode = composer.compositeKeyHashCode
                    val rowKeyHash = (rowHashCode xor (rowHashCode ushr 32)).toInt()
                    val rowLocals = composer.currentCompositionLocalScope()
                    val materializedRow = AbsoluteAlignment.materializeModifier(composer, rowModifier)
                    composer.startReusableNode()
                    if (composer.inserting) {
                        composer.createNode(constructor)
                    } else {
                        composer.useNode()
                    }
                    AnchoredGroupPath.set_impl(composer, rowPolicy, setMeasurePolicy)
                    AnchoredGroupPath.set_impl(composer, rowLocals, setLocals)
                    if (composer.inserting || composer.rememberedValue() != rowKeyHash) {
                        `Modifier$_CC`.m(rowKeyHash, composer, rowKeyHash, setKeyHash)
                    }
                    AnchoredGroupPath.set_impl(composer, materializedRow, setModifier)
                    val localTypography = TypographyKt.LocalTypography
                    TextKt.Text_Nvy7gAk(
                        "Temperature", null, 0L, 0L, null, null, null, 0L, null, 0L, 0, false, 0, 0,
                        (composer.consume(localTypography) as Typography).labelMedium, composer, 6, 0, 131070
                    )
                    // The reset button appears only when the chat carries its own temperature.
                    // With null, the slider already shows the 0.7 fallback and there is nothing to
                    // reset.
                    if (model.currentChatTemperature != null) {
                        // The shown and hidden cases open replace groups with different keys, so
                        // toggling the button swaps the group instead of reusing slots laid out
                        // for the other case.
                        composer.startReplaceGroup(-497225212)
                        val changedInstance = composer.changedInstance(model)
                        var onReset = composer.rememberedValue()
                        if (changedInstance || onReset === empty) {
                            onReset = ChatViewModelActions(model, 3)
                            composer.updateRememberedValue(onReset)
                        }
                        BadgeKt.TextButton(
                            onReset as Function0<*>, null, false, null, null, null,
                            SecureApiKeys.temperatureResetLabel, composer, 805306368, 510
                        )
                    } else {
                        composer.startReplaceGroup(-534610561)
                    }
                    // Closes whichever replace group the branch above opened.
                    composer.end(false)
                    // Closes the header row node, so the slider and caption become children of the
                    // column.
                    composer.end(true)

                    val currentChatTemperature = model.currentChatTemperature
                    // Null means there is no per-chat temperature: the thumb then rests at 0.7
                    // while the caption reads Default.
                    val sliderValue = currentChatTemperature ?: 0.7f
                    // With 19 steps the range has 21 stops, each (2.0 - 0.0) / (19 + 1) = 0.1
                    // apart, which matches the one-decimal caption.
                    val range = 0.0f..2.0f
                    val colors = SliderDefaults.colors_q0g_0yA(brandTeal(composer), brandTeal(composer), 0L, composer, 1020)
                    val changedInstance = composer.changedInstance(model)
                    var onValueChange = composer.rememberedValue()
                    if (changedInstance || onValueChange === empty) {
                        onValueChange = TemperatureChangeAction(model, 0)
                        composer.updateRememberedValue(onValueChange)
                    }
                    // The first callback is passed as the slider's change function. The second,
                    // ChatViewModelActions(model, 4), is passed as the callback run when a drag
                    // finishes.
                    val valueChangeFunction = onValueChange as Function1<*, *>
                    // A separate changedInstance check is needed here because each remembered
                    // callback has its own slot and its own comparison.
                    val changedInstance1 = composer.changedInstance(model)
                    var onValueChangeFinished = composer.rememberedValue()
                    if (changedInstance1 || onValueChangeFinished === empty) {
                        onValueChangeFinished = ChatViewModelActions(model, 4)
                        composer.updateRememberedValue(onValueChangeFinished)
                    }
                    SliderKt.Slider(
                        sliderValue, valueChangeFunction, null, false, range, 19,
                        onValueChangeFinished as Function0<*>, colors, null, composer, 196608, 268
                    )
                    // String.format uses the default locale: 0.7f gives 0.7, or 0,7 where the
                    // decimal mark is a comma.
                    val valueText = if (model.currentChatTemperature != null)
                        String.format("%.1f", model.currentChatTemperature) else "Default"
                    val bodySmall = (composer.consume(localTypography) as Typography).bodySmall
                    val gray = Color.Gray
                    val horizontal = Alignment.Companion.CenterHorizontally
                    TextKt.Text_Nvy7gAk(
                        valueText, HorizontalAlignElement(horizontal), gray, 0L, null, null, null, 0L,
                        null, 0L, 0, false, 0, 0, bodySmall, composer, 384, 0, 131064
                    )
                    // Closes the column node opened at the start of this branch.
                    composer.end(true)
                } else {
                    composer.skipToGroupEnd()
                }
                return Unit
            }
            2 -> {
                val composer = composerArg as ComposerImpl
                val changedFlags = changedArg as Int
                if (composer.shouldExecute(changedFlags and 1, (changedFlags and 0x11) != 16)) {
                    val displayName = model.selectedModel?.displayName
                    // A name over 20 characters is cut to its first 20, so a 26-character name
                    // shows only 20. With no selected model the placeholder is used, and either
                    // text is followed by two spaces and a glyph.
                    val text = if (displayName != null) displayName.take(20) else "(no model)"
                    TextKt.Text_Nvy7gAk(
                        text + "  \u25be", null, Color.White, 0L, null, null, null, 0L, null, 0L,
                        0, false, 1, 0, null, composer, 384, 24576, 245754
                    )
                } else {
                    composer.skipToGroupEnd()
                }
                return Unit
            }
            else -> {
                // allModels is read before the shouldExecute check, so it is read on every
                // invocation, skipped or not.
                val allModels = model.allModels
                val composer = composerArg as ComposerImpl
                val changedFlags = changedArg as Int
                if (composer.shouldExecute(changedFlags and 1, (changedFlags and 0x11) != 16)) {
                    // A non-empty list yields one DropdownMenuItem per model. An empty list yields
                    // a single item whose click runs ChatViewModelActions(model, 2).
                    if (!allModels.isEmpty()) {
                        composer.startReplaceGroup(-833038411)
                        val iterator = allModels.listIterator()
                        while (iterator.hasNext()) {
                            val modelItem = iterator.next()
                            // Models served by Ollama or an OpenAI-compatible endpoint
                            val isCustom = modelItem.modelValue.startsWith("ollama:")
                                    || modelItem.modelValue.startsWith("openai:")
                            // Each label is a remembered composable lambda under one fixed key,
                            // given the item, the view model and isCustom.
                            val itemText = Expect_jvmKt.rememberComposableLambda(
                                683928697,
                                ModelMenuItemLabel(0, modelItem, model, isCustom),
                                composer
                            )
                            // Kotlin's or on Booleans does not short-circuit, so both comparisons
                            // run and are recorded on every pass, even when the first already
                            // reports a change.
                            val changed = composer.changedInstance(model) or composer.changed(modelItem)
                            var onSelect = composer.rememberedValue()
                            if (changed || onSelect === empty) {
                                // Rebuilt when either the view model or this item changed, so each
                                // entry's click is bound to its current item.
                                onSelect = ModelPickOrStreamDelta(model, 25, modelItem)
                                composer.updateRememberedValue(onSelect)
                            }
                            AndroidMenu_androidKt.DropdownMenuItem(
                                itemText, onSelect as Function0<*>, null, false, null, null, composer, 6
                            )
                        }
                        // Closes the list's replace group before returning, so the fallback group
                        // below is never opened in the same pass.
                        composer.end(false)
                        return Unit
                    }
                    // Fallback for an empty list, keyed differently from the list group.
                    composer.startReplaceGroup(-833337561)
                    val emptyItemText = SecureApiKeys.noModelsItemText
                    val changedInstance = composer.changedInstance(model)
                    var onEmptyClick = composer.rememberedValue()
                    if (changedInstance || onEmptyClick === empty) {
                        onEmptyClick = ChatViewModelActions(model, 2)
                        composer.updateRememberedValue(onEmptyClick)
                    }
                    AndroidMenu_androidKt.DropdownMenuItem(
                        emptyItemText, onEmptyClick as Function0<*>, null, false, null, null, composer, 6
                    )
                    // Closes the fallback replace group.
                    composer.end(false)
                } else {
                    composer.skipToGroupEnd()
                }
                return Unit
            }
        }
    }
}
