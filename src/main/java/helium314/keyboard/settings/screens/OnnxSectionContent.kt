/*
 * Builds, inside a Compose composition, the collapsible ONNX model settings section. It shows a
 * full-width clickable header with a title, a subtitle and a glyph. When expanded, it adds an
 * optional enable button, a file-pick button, status and hint text, a browse link and, once a
 * model is loaded, a load button with its result. invoke takes the composer and change flags and
 * emits an outer column node, then a header row with an inner title column, then the body children
 * in order, so each startReusableNode or startReplaceGroup must be matched by an end call in the
 * same order. The MutableState fields are read during invoke, so changing expanded, modelLoaded or
 * statusText makes this content recompose, and click actions are kept in composer slots and
 * rebuilt only when the object they capture changes.
 */
package helium314.keyboard.settings.screens

import android.content.Context
import android.content.SharedPreferences

import androidx.activity.compose.ManagedActivityResultLauncher
import helium314.keyboard.compat.androidx.compose.foundation.ImageKt
import androidx.compose.foundation.layout.Arrangement
import helium314.keyboard.compat.androidx.compose.foundation.layout.ColumnKt
import helium314.keyboard.compat.androidx.compose.foundation.layout.LayoutWeightElement
import helium314.keyboard.compat.androidx.compose.foundation.layout.OffsetKt
import helium314.keyboard.compat.androidx.compose.foundation.layout.RowKt
import helium314.keyboard.compat.androidx.compose.foundation.layout.SizeKt
import helium314.keyboard.compat.androidx.compose.foundation.layout.internal.InlineClassHelperKt
import helium314.keyboard.compat.androidx.compose.foundation.shape.RoundedCornerShapeKt
import helium314.keyboard.compat.androidx.compose.material3.BadgeKt
import helium314.keyboard.compat.androidx.compose.material3.TextKt
import helium314.keyboard.compat.androidx.compose.runtime.AnchoredGroupPath
import androidx.compose.runtime.Composer
import helium314.keyboard.compat.androidx.compose.runtime.ComposerImpl
import helium314.keyboard.compat.androidx.compose.runtime.currentCompositionLocalScope
import helium314.keyboard.compat.androidx.compose.runtime.end
import helium314.keyboard.compat.androidx.compose.runtime.shouldExecute
import androidx.compose.runtime.MutableState
import helium314.keyboard.compat.androidx.compose.ui.AbsoluteAlignment
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import helium314.keyboard.compat.androidx.compose.ui.`Modifier$_CC`
import androidx.compose.ui.graphics.Color
import helium314.keyboard.compat.androidx.compose.ui.graphics.`copy_wmQWz5c$default`
import helium314.keyboard.compat.androidx.compose.ui.node.ComposeUiNode
import androidx.compose.ui.text.font.FontWeight

import helium314.keyboard.settings.OnnxModelLoadAction
import helium314.keyboard.settings.OnnxFilesPickAction
import helium314.keyboard.settings.OnnxEnableAction
import helium314.keyboard.settings.OnnxModelsBrowseAction

import kotlinx.coroutines.CoroutineScope

/**
 * Carries everything the section needs as constructor values and exposes it as a two-argument
 * function taking the composer and the change flags, so it can be passed where composable content
 * is expected; invoke always returns Unit.
 */
class OnnxSectionContent(
    val enabled: Boolean, val preferences: SharedPreferences,
    val launcher: ManagedActivityResultLauncher<*, *>,
    val textColor: Long,
    val context: Context,
    val scope: CoroutineScope,
    val expanded: MutableState<Boolean>,
    val modelLoaded: MutableState<Boolean>,
    val statusText: MutableState<String>
) : Function2<Any?, Any?, Any?> {
    override fun invoke(
        composerArg: Any?,
        changedArg: Any?
    ): Any? {
        // Both casts throw ClassCastException if the caller passes anything other than a
        // ComposerImpl and an Int.
        val composer = composerArg as ComposerImpl
        val changed = changedArg as Int
        // The low two bits of changed go to shouldExecute; when it declines, the else branch skips
        // to the end of the group and the UI emitted earlier stays as it was.
        if (composer.shouldExecute(changed and 1, (changed and 3) != 2)) {
            // Outer column
            val verticalArrangement = Arrangement.Top
            val horizontalAlignment = Alignment.Companion.Start
            val columnPolicy = ColumnKt.columnMeasurePolicy(verticalArrangement, horizontalAlignment, composer, 0)
            val keyHash = composer.compositeKeyHashCode
            // Folds the 64-bit key hash into an Int by xoring its high half into its low half,
            // e.g. 0x0000000100000002 gives 2 xor 1 = 3.
            val keyHashInt = (keyHash xor (keyHash ushr 32)).toInt()
            val localMap = composer.currentCompositionLocalScope()
            val emptyModifier = Modifier.Companion
            val columnModifier = AbsoluteAlignment.materializeModifier(composer, emptyModifier)
            val constructor = ComposeUiNode.Companion.Constructor
            // A node is created only on first insertion and reused on recomposition; the setters
            // below then update it, so they must come after this call, and the matching end(true)
            // is the last call of the executing branch.
            composer.startReusableNode()
            if (composer.inserting) {
                composer.createNode(constructor)
            } else {
                composer.useNode()
            }
            val setMeasurePolicy = ComposeUiNode.Companion.SetMeasurePolicy
            AnchoredGroupPath.set_impl(composer, columnPolicy, setMeasurePolicy)
            val setLocals = ComposeUiNode.Companion.SetResolvedCompositionLocals
            AnchoredGroupPath.set_impl(composer, localMap, setLocals)
            val setKeyHash = ComposeUiNode.Companion.SetCompositeKeyHash
            // The key hash is written only when inserting or when the slot value differs, so an
            // unchanged hash costs no update.
            if (composer.inserting || composer.rememberedValue() != keyHashInt) {
                `Modifier$_CC`.m(keyHashInt, composer, keyHashInt, setKeyHash)
            }
            val setModifier = ComposeUiNode.Companion.SetModifier
            AnchoredGroupPath.set_impl(composer, columnModifier, setModifier)

            // Header row, clicking it toggles the expanded state
            val modifier: Modifier = SizeKt.fillMaxWidth(emptyModifier, 1.0f)
            // On first composition the slot holds Composer.Empty, so the toggle action is built
            // once and stored, and later recompositions reuse that same instance, which keeps the
            // clickable modifier equal between passes.
            var toggle: Any? = composer.rememberedValue()
            val emptyMarker = Composer.Companion.Empty
            if (toggle === emptyMarker) {
                toggle = FlagToggle(expanded, 27)
                composer.updateRememberedValue(toggle)
            }
            // The click target wraps a fillMaxWidth modifier, so the whole header width reacts,
            // not just the text.
            val headerModifier = ImageKt.`clickable_oSLSa3U$default`(15, modifier, null, toggle as () -> Unit, false)
            // With SpaceBetween the title column sits at the start of the row and the glyph text
            // at the end.
            val rowPolicy = RowKt.rowMeasurePolicy(
                Arrangement.SpaceBetween,
                Alignment.Companion.CenterVertically,
                composer,
                54
            )
            val rowKeyHash = composer.compositeKeyHashCode
            val rowKeyHashInt = (rowKeyHash xor (rowKeyHash ushr 32)).toInt()
            val rowLocalMap = composer.currentCompositionLocalScope()
            val rowModifier = AbsoluteAlignment.materializeModifier(composer, headerModifier)
            composer.startReusableNode()
            if (composer.inserting) {
                composer.createNode(constructor)
            } else {
                composer.useNode()
            }
            AnchoredGroupPath.set_impl(composer, rowPolicy, setMeasurePolicy)
            AnchoredGroupPath.set_impl(composer, rowLocalMap, setLocals)
            if (composer.inserting || composer.rememberedValue() != rowKeyHashInt) {
                `Modifier$_CC`.m(rowKeyHashInt, composer, rowKeyHashInt, setKeyHash)
            }
            AnchoredGroupPath.set_impl(composer, rowModifier, setModifier)

            // Title column, takes the remaining width of the row
            if (!(1.0f > 0.0)) {
                InlineClassHelperKt.throwIllegalArgumentException("invalid weight; must be greater than zero")
            }
            // Weight 1 makes the title column take all row width left after the glyph, which
            // pushes the glyph to the right edge.
            val weightElement = LayoutWeightElement(1.0f, true)
            val titlePolicy = ColumnKt.columnMeasurePolicy(verticalArrangement, horizontalAlignment, composer, 0)
            val titleKeyHash = composer.compositeKeyHashCode
            val titleKeyHashInt = (titleKeyHash xor (titleKeyHash ushr 32)).toInt()
            val titleLocalMap = composer.currentCompositionLocalScope()
            val titleModifier = AbsoluteAlignment.materializeModifier(composer, weightElement)
            composer.startReusableNode()
            if (composer.inserting) {
                composer.createNode(constructor)
            } else {
                composer.useNode()
            }
            AnchoredGroupPath.set_impl(composer, titlePolicy, setMeasurePolicy)
            AnchoredGroupPath.set_impl(composer, titleLocalMap, setLocals)
            if (composer.inserting || composer.rememberedValue() != titleKeyHashInt) {
                `Modifier$_CC`.m(titleKeyHashInt, composer, titleKeyHashInt, setKeyHash)
            }
            AnchoredGroupPath.set_impl(composer, titleModifier, setModifier)
            val titleMedium = BadgeKt.getTypography(composer).titleMedium
            val bold = FontWeight.Bold
            // color starts as textColor and is reused by most texts below; only the load-result
            // branch replaces it with the error color, and that is its last use.
            var color = textColor
            TextKt.Text_Nvy7gAk(
                "On-device (ONNX)", null, color, 0L, null, bold, null, 0L, null, 0L, 0, false, 0, 0,
                titleMedium, composer, 1572870, 0, 131002
            )
            // Reading modelLoaded.value here subscribes this content to that state, so the
            // subtitle switches when the state changes.
            val title = if (modelLoaded.value) {
                "T5 (on-device)"
            } else {
                "No model loaded"
            }
            val bodySmall = BadgeKt.getTypography(composer).bodySmall
            TextKt.Text_Nvy7gAk(
                title, null, Color.`copy_wmQWz5c$default`(0.6f, BadgeKt.getColorScheme(composer).onSurface), 0L,
                null, null, null, 0L, null, 0L, 0, false, 0, 0, bodySmall, composer, 0, 0, 131066
            )
            // Closes the title column node; the following end(true) closes the header row, so the
            // glyph text is placed in the row beside the column.
            composer.end(true)
            // One of two glyphs is shown, picked by expanded.value, so it flips whenever that
            // state changes.
            TextKt.Text_Nvy7gAk(
                if (expanded.value) "\u25b2" else "\u25bc", null, color, 0L, null,
                null, null, 0L, null, 0L, 0, false, 0, 0, BadgeKt.getTypography(composer).labelMedium, composer, 0, 0,
                131066
            )
            composer.end(true)

            // Each conditional opens a replace group in both branches, with a distinct key for
            // shown content and a shared key for the empty case, and closes it with end(false), so
            // the slot layout stays balanced whether or not the content appears.
            if (expanded.value) {
                composer.startReplaceGroup(-2058701724)
                val spacing = 8f
                // The 8-unit spacing separates the header from the body and is reused below as
                // corner radius and as the pick button's vertical padding.
                OffsetKt.Spacer(composer, SizeKt.`height_3ABfNKs`(emptyModifier, spacing))
                // The enable button appears only while enabled is false; once it is true, only an
                // empty group is recorded.
                if (!enabled) {
                    composer.startReplaceGroup(-2058697663)
                    val outlinedColors = BrandColorsKt.brandOutlinedButtonColors(composer)
                    val shape = RoundedCornerShapeKt.RoundedCornerShape_0680j_4(spacing)
                    val buttonModifier = OffsetKt.`padding_VpY3zN4$default`(emptyModifier, 0.0f, 4f, 1)
                    // changedInstance compares by identity with the previous pass, so a new
                    // SharedPreferences instance forces a fresh action and the button does not
                    // keep the old one.
                    val changedPreferences = composer.changedInstance(preferences)
                    var onClick: Any? = composer.rememberedValue()
                    if (changedPreferences || onClick === emptyMarker) {
                        onClick = OnnxEnableAction(8, preferences)
                        composer.updateRememberedValue(onClick)
                    }
                    BadgeKt.OutlinedButton(
                        onClick as () -> Unit, buttonModifier, false, shape, outlinedColors, null, null,
                        onnxEnableLabel, composer, 805306416, 484
                    )
                } else {
                    composer.startReplaceGroup(-2112341396)
                }
                composer.end(false)

                // Button that opens the file picker
                val buttonColors = BrandColorsKt.brandButtonColors(composer)
                val buttonShape = RoundedCornerShapeKt.RoundedCornerShape_0680j_4(spacing)
                val pickModifier = OffsetKt.`padding_VpY3zN4$default`(emptyModifier, 0.0f, spacing, 1)
                // Same pattern for the picker action: it is rebuilt only when the launcher
                // instance changes or nothing was stored yet.
                val changedLauncher = composer.changedInstance(launcher)
                var onPick: Any? = composer.rememberedValue()
                if (changedLauncher || onPick === emptyMarker) {
                    onPick = OnnxFilesPickAction(launcher, 5)
                    composer.updateRememberedValue(onPick)
                }
                BadgeKt.Button(
                    onPick as () -> Unit, pickModifier, false, buttonShape, buttonColors, null, null, null,
                    onnxPickLabel, composer, 805306416, 484
                )
                // isBlank hides both empty and whitespace-only status, e.g. a value of three
                // spaces shows nothing.
                if (!statusText.value.isBlank()) {
                    composer.startReplaceGroup(-2058010672)
                    val status = statusText.value
                    val statusStyle = BadgeKt.getTypography(composer).bodySmall
                    TextKt.Text_Nvy7gAk(
                        status, OffsetKt.`padding_VpY3zN4$default`(emptyModifier, 0.0f, 4f, 1), color, 0L, null,
                        null, null, 0L, null, 0L, 0, false, 0, 0, statusStyle, composer, 48, 0, 131064
                    )
                } else {
                    composer.startReplaceGroup(-2112341396)
                }
                composer.end(false)

                val hintStyle = BadgeKt.getTypography(composer).bodySmall
                // The hint uses onSurface at 0.6 alpha, the same dimmed color as the subtitle.
                val hintColor = Color.`copy_wmQWz5c$default`(0.6f, BadgeKt.getColorScheme(composer).onSurface)
                val smallPadding = 4f
                TextKt.Text_Nvy7gAk(
                    "Select encoder_model.onnx, decoder_model_merged.onnx, and tokenizer.json from your Downloads.",
                    OffsetKt.`padding_VpY3zN4$default`(emptyModifier, 0.0f, smallPadding, 1), hintColor, 0L, null,
                    null, null, 0L, null, 0L, 0, false, 0, 0, hintStyle, composer, 54, 0, 131064
                )

                // Link to the model listing
                val linkStyle = BadgeKt.getTypography(composer).bodySmall
                val linkModifier = OffsetKt.`padding_VpY3zN4$default`(emptyModifier, 0.0f, smallPadding, 1)
                // The browse action is rebuilt whenever the Context instance changes, so it does
                // not hold a previous one.
                val changedContext = composer.changedInstance(context)
                var onBrowse: Any? = composer.rememberedValue()
                if (changedContext || onBrowse === emptyMarker) {
                    onBrowse = OnnxModelsBrowseAction(context, 4)
                    composer.updateRememberedValue(onBrowse)
                }
                TextKt.Text_Nvy7gAk(
                    "Browse T5 ONNX models on HuggingFace",
                    ImageKt.`clickable_oSLSa3U$default`(15, linkModifier, null, onBrowse as () -> Unit, false),
                    color, 0L, null, bold, null, 0L, null, 0L, 0, false, 0, 0, linkStyle, composer, 1572870, 0, 131000
                )

                // loadResult lives in this group's slot, so if modelLoaded turns false the group
                // leaves the composition, the value is dropped, and it starts again as an empty
                // string the next time the button appears.
                if (modelLoaded.value) {
                    composer.startReplaceGroup(-2056878180)
                    var remembered: Any? = composer.rememberedValue()
                    if (remembered === emptyMarker) {
                        remembered = AnchoredGroupPath.`mutableStateOf$default`("")
                        composer.updateRememberedValue(remembered)
                    }
                    @Suppress("UNCHECKED_CAST")
                    val loadResult = remembered as MutableState<String>
                    val outlinedColors = BrandColorsKt.brandOutlinedButtonColors(composer)
                    val shape = RoundedCornerShapeKt.RoundedCornerShape_0680j_4(spacing)
                    val loadModifier = OffsetKt.`padding_VpY3zN4$default`(emptyModifier, 0.0f, smallPadding, 1)
                    // The non-short-circuit or makes both changedInstance calls run on every pass;
                    // with || a changed scope would skip the context check and shift the slots
                    // that later reads expect.
                    val changedScopeOrContext = composer.changedInstance(scope) or composer.changedInstance(context)
                    var onLoad: Any? = composer.rememberedValue()
                    if (changedScopeOrContext || onLoad === emptyMarker) {
                        // The action receives the same loadResult state that the text below reads,
                        // so any value stored there is what gets displayed on the next
                        // recomposition.
                        onLoad = OnnxModelLoadAction(scope, loadResult, context, 15)
                        composer.updateRememberedValue(onLoad)
                    }
                    BadgeKt.OutlinedButton(
                        onLoad as () -> Unit, loadModifier, false, shape, outlinedColors, null, null,
                        onnxLoadLabel, composer, 805306416, 484
                    )
                    // A blank result shows nothing, so the initial empty string leaves only the
                    // button visible.
                    if (!loadResult.value.isBlank()) {
                        composer.startReplaceGroup(-2056145929)
                        val result = loadResult.value
                        val resultStyle = BadgeKt.getTypography(composer).bodySmall
                        // Anything but a successful load is shown in the error color
                        if (loadResult.value == "Model loaded") {
                            // The match is exact: "Model loaded" keeps textColor, while "Model
                            // loaded." or any other message switches to the error color.
                            composer.startReplaceGroup(-1036153286)
                            composer.end(false)
                        } else {
                            composer.startReplaceGroup(-1036152133)
                            color = BadgeKt.getColorScheme(composer).error
                            composer.end(false)
                        }
                        TextKt.Text_Nvy7gAk(
                            result, OffsetKt.`padding_VpY3zN4$default`(emptyModifier, 0.0f, smallPadding, 1), color, 0L,
                            null, null, null, 0L, null, 0L, 0, false, 0, 0, resultStyle, composer, 48, 0, 131064
                        )
                    } else {
                        composer.startReplaceGroup(-2112341396)
                    }
                    composer.end(false)
                } else {
                    composer.startReplaceGroup(-2112341396)
                }
                composer.end(false)
            } else {
                composer.startReplaceGroup(-2112341396)
            }
            // Closes the expanded/collapsed replace group; the next end(true) closes the outer
            // column node.
            composer.end(false)
            composer.end(true)
        } else {
            composer.skipToGroupEnd()
        }
        return Unit
    }
}
