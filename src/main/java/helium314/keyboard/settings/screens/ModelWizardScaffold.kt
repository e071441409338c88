/*
 * Builds the Model Wizard settings screen as a Compose content lambda whose classId picks its
 * role: the outer scaffold, or the scrollable column inside it. The scaffold branch hands the
 * scaffold a copy of this object with classId 1 as its content, so one object carries all the
 * screen's state through both levels. The content branch emits a column with a brand header, a
 * lorebook card, and then either a loading row or the rest: the model form, status text, the
 * download section and the custom-model management list. Every flag and list comes from the caller
 * as snapshot state. Reading their values here means any change recomposes the matching part of
 * the column.
 */
package helium314.keyboard.settings.screens

import android.content.SharedPreferences
import helium314.keyboard.compat.androidx.compose.foundation.ImageKt
import androidx.compose.foundation.layout.Arrangement
import helium314.keyboard.compat.androidx.compose.foundation.layout.ColumnKt
import helium314.keyboard.compat.androidx.compose.foundation.layout.FlowRowOverflow
import helium314.keyboard.compat.androidx.compose.foundation.layout.LimitInsets
import helium314.keyboard.compat.androidx.compose.foundation.layout.OffsetKt
import androidx.compose.foundation.layout.PaddingValues
import helium314.keyboard.compat.androidx.compose.foundation.layout.RowKt
import helium314.keyboard.compat.androidx.compose.foundation.layout.SizeKt
import helium314.keyboard.compat.androidx.compose.foundation.shape.RoundedCornerShapeKt
import helium314.keyboard.compat.androidx.compose.material3.BadgeKt
import helium314.keyboard.compat.androidx.compose.material3.ColorScheme
import helium314.keyboard.compat.androidx.compose.material3.ColorSchemeKt
import helium314.keyboard.compat.androidx.compose.material3.consume
import helium314.keyboard.compat.androidx.compose.material3.ProgressIndicatorKt
import helium314.keyboard.compat.androidx.compose.material3.ScaffoldKt
import androidx.compose.material3.TextFieldColors
import helium314.keyboard.compat.androidx.compose.material3.TextKt
import androidx.compose.material3.Typography
import helium314.keyboard.compat.androidx.compose.material3.TypographyKt
import helium314.keyboard.compat.androidx.compose.runtime.AnchoredGroupPath
import androidx.compose.runtime.Composer
import helium314.keyboard.compat.androidx.compose.runtime.ComposerImpl
import helium314.keyboard.compat.androidx.compose.runtime.currentCompositionLocalScope
import helium314.keyboard.compat.androidx.compose.runtime.end
import helium314.keyboard.compat.androidx.compose.runtime.shouldExecute
import androidx.compose.runtime.MutableState
import helium314.keyboard.compat.androidx.compose.runtime.ParcelableSnapshotMutableFloatState
import helium314.keyboard.compat.androidx.compose.runtime.ParcelableSnapshotMutableIntState
import helium314.keyboard.compat.androidx.compose.runtime.internal.Expect_jvmKt
import androidx.compose.runtime.snapshots.SnapshotStateList
import helium314.keyboard.compat.androidx.compose.ui.AbsoluteAlignment
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import helium314.keyboard.compat.androidx.compose.ui.`Modifier$_CC`
import helium314.keyboard.compat.androidx.compose.ui.node.ComposeUiNode
import helium314.keyboard.latin.ai.ModelWizardModelCard
import helium314.keyboard.settings.DownloadToggleLabel
import kotlinx.coroutines.CoroutineScope

/** The Model Wizard: its scaffold (0) and the scaffold's scrollable content (any other classId). */
class ModelWizardScaffold(
    val color: Long,
    val baseModels: SnapshotStateList<String>,
    val customModels: SnapshotStateList<String>,
    val prefs: SharedPreferences,
    val colors: TextFieldColors,
    val isLoading: MutableState<Boolean>,
    val nameValid: Boolean,
    val scope: CoroutineScope,
    val url: String,
    val isEditing: MutableState<*>,
    val name: MutableState<*>,
    val showBaseModelPicker: MutableState<*>,
    val baseModel: MutableState<*>,
    val isGeneratingPrompt: MutableState<*>,
    val systemPrompt: MutableState<*>,
    val showPromptModelPicker: MutableState<*>,
    val statusMessage: MutableState<String>,
    val statusIsError: MutableState<Boolean>,
    val temperature: ParcelableSnapshotMutableFloatState,
    val ctxIndex: ParcelableSnapshotMutableIntState,
    val isSaving: MutableState<*>,
    val showAddSection: MutableState<Boolean>,
    val isPulling: MutableState<Boolean>,
    val baseModelsExpanded: MutableState<*>,
    val showCuratedPicker: MutableState<*>,
    val pullProgress: ParcelableSnapshotMutableFloatState,
    val pullStatus: MutableState<*>,
    val pullName: MutableState<*>,
    val pullError: MutableState<*>,
    val showRemoveSection: MutableState<Boolean>,
    val removeConfirm: MutableState<*>,
    val classId: Int
) : Function3<Any?, Any?, Any?, Unit> {
    /**
     * Entry point that Compose calls with (scope or padding, composer, change flags). The argument
     * types depend on the branch: the scaffold branch ignores the first argument, and the content
     * branch needs it to be the scaffold's PaddingValues.
     */
    @Suppress("UNCHECKED_CAST")
    override fun invoke(scopeOrPadding: Any?, composerArg: Any?, changedArg: Any?) {
        // Only classId 0 builds the scaffold. Any other value, including the 1 passed below,
        // renders the scrollable content.
        when (classId) {
            0 -> { // screen scaffold
                val composer = composerArg as ComposerImpl
                val changed = changedArg as Int
                // When the change flags say nothing changed and skipping is allowed, the whole
                // scaffold call is skipped and the output from the last composition is kept.
                if (composer.shouldExecute(changed and 1, (changed and 0x11) != 16)) {
                    // The scaffold's content insets are the safe-drawing insets from the current
                    // composition, passed through LimitInsets with 32 before they reach Scaffold.
                    val safeDrawing = FlowRowOverflow.current(composer).safeDrawing
                    // Only the insets and the content lambda are given; every other argument is
                    // positional or default. rememberComposableLambda keeps one lambda per
                    // call-site key, so the scaffold receives a stable content parameter across
                    // recompositions.
                    ScaffoldKt.Scaffold_TvnljyQ(null, null, null, null, null, 0, 0L, 0L,
                        LimitInsets(safeDrawing, 32),
                        Expect_jvmKt.rememberComposableLambda(1566951047,
                            ModelWizardScaffold(color, baseModels, customModels, prefs, colors, isLoading,
                                nameValid, scope, url, isEditing, name, showBaseModelPicker, baseModel,
                                isGeneratingPrompt, systemPrompt, showPromptModelPicker, statusMessage, statusIsError,
                                temperature, ctxIndex, isSaving, showAddSection, isPulling,
                                baseModelsExpanded, showCuratedPicker, pullProgress, pullStatus, pullName, pullError,
                                showRemoveSection, removeConfirm, 1), composer), composer, 805306368, 255)
                } else {
                    // Skipping must still move the composer past this group, or the slot table
                    // would not line up with the next sibling.
                    composer.skipToGroupEnd()
                }
            }
            else -> { // scrollable scaffold content
                // The padding comes from the scaffold and reflects its bars and insets; this
                // branch fails with a cast error if called with anything else.
                val paddingValues = scopeOrPadding as PaddingValues
                val composer = composerArg as ComposerImpl
                var changed = changedArg as Int
                // If the caller did not already report whether the padding changed, it is compared
                // against the stored value: 4 marks it as changed and 2 as the same, which feeds
                // the skip test below.
                if ((changed and 6) == 0) {
                    changed = changed or (if (composer.changed(paddingValues)) 4 else 2)
                }
                // Same skip rule as the scaffold branch. When the padding is unchanged and
                // skipping is allowed, the column keeps its previous output.
                if (composer.shouldExecute(changed and 1, (changed and 0x13) != 18)) {
                    // Scroll position is remembered, so it survives recompositions caused by any
                    // of the state changes below.
                    val scrollState = ImageKt.rememberScrollState(composer)
                    val companion = Modifier.Companion
                    // Padding is chained after verticalScroll, so it sits inside the scroll
                    // container and scrolls with the content instead of staying fixed.
                    val allModifiers = ImageKt.`verticalScroll$default`(companion, scrollState, null, 14)
                        .then(OffsetKt.padding(companion, paddingValues))
                    val columnPolicy = ColumnKt.columnMeasurePolicy(Arrangement.Top, Alignment.Start, composer, 0)
                    val keyHashCode = composer.compositeKeyHashCode
                    // Folds the 64-bit composite key into an Int by XOR-ing its halves. For
                    // example, 0x1_0000_0002 becomes 1 xor 2 = 3.
                    val keyHash = (keyHashCode xor (keyHashCode ushr 32)).toInt()
                    val localMap = composer.currentCompositionLocalScope()
                    val columnModifier = AbsoluteAlignment.materializeModifier(composer, allModifiers)
                    val nodeConstructor = ComposeUiNode.Constructor
                    // Emits the column's layout node. A new node is created only when the composer
                    // is inserting; otherwise the existing node is reused and its measure policy,
                    // locals, key hash and modifier are updated in that order.
                    composer.startReusableNode()
                    if (composer.inserting) {
                        composer.createNode(nodeConstructor)
                    } else {
                        composer.useNode()
                    }
                    val setMeasurePolicy = ComposeUiNode.SetMeasurePolicy
                    AnchoredGroupPath.set_impl(composer, columnPolicy, setMeasurePolicy)
                    val setLocals = ComposeUiNode.SetResolvedCompositionLocals
                    AnchoredGroupPath.set_impl(composer, localMap, setLocals)
                    val setKeyHash = ComposeUiNode.SetCompositeKeyHash
                    // The key hash is written only on first insertion or when it differs from the
                    // remembered one, which avoids a node update on every recomposition.
                    if (composer.inserting || composer.rememberedValue() != Integer.valueOf(keyHash)) {
                        `Modifier$_CC`.m(keyHash, composer, keyHash, setKeyHash)
                    }
                    val setModifier = ComposeUiNode.SetModifier
                    AnchoredGroupPath.set_impl(composer, columnModifier, setModifier)
                    BrandColorsKt.BrandHeader("Model Wizard", composer, 6)
                    // The lorebook text is read from prefs only on the first composition and then
                    // kept in remembered state. Later changes to the stored value do not refresh
                    // it here, and a null from getString becomes an empty string.
                    var value = composer.rememberedValue()
                    val empty = Composer.Empty
                    if (value === empty) {
                        val storedLorebook = prefs.getString("ai_lorebook", "")
                        value = AnchoredGroupPath.`mutableStateOf$default`(storedLorebook ?: "")
                        composer.updateRememberedValue(value)
                    }
                    val mutableAiLorebookState = value as MutableState<String>
                    var enabledValue = composer.rememberedValue()
                    if (enabledValue === empty) {
                        // The initial enabled flag comes from the loaded lorebook: an empty or
                        // whitespace-only value gives false, and any other text gives true. After
                        // that first composition the flag lives on independently.
                        enabledValue = AnchoredGroupPath.`mutableStateOf$default`(!mutableAiLorebookState.value.isBlank())
                        composer.updateRememberedValue(enabledValue)
                    }
                    val aiEnabledState = enabledValue as MutableState<Boolean>
                    // The lorebook card gets both remembered states plus prefs, so its edits and
                    // toggle persist across recompositions of this column.
                    BrandColorsKt.BrandCard(null,
                        Expect_jvmKt.rememberComposableLambda(-1805472536,
                            LorebookCard(prefs, colors, color, aiEnabledState,
                                mutableAiLorebookState), composer), composer, 48)
                    // While models are loading, only a spinner row is shown in place of the form,
                    // status, download and management sections.
                    if (isLoading.value) {
                        // Each branch opens its own replace group with a distinct key, so
                        // switching between loading and loaded does not mix up their remembered
                        // slots.
                        composer.startReplaceGroup(-795669733)
                        val fullWidth = SizeKt.fillMaxWidth(companion, 1.0f)
                        // The same value, 24, is passed to both the row padding and the spinner
                        // size.
                        val spinnerSize = 24f
                        val rowModifier = OffsetKt.`padding_VpY3zN4$default`(fullWidth, 0.0f, spinnerSize, 1)
                        val rowPolicy = RowKt.rowMeasurePolicy(Arrangement.Center, Alignment.CenterVertically,
                            composer, 54)
                        val rowKeyHashCode = composer.compositeKeyHashCode
                        val rowKeyHash = (rowKeyHashCode xor (rowKeyHashCode ushr 32)).toInt()
                        val rowLocalMap = composer.currentCompositionLocalScope()
                        val rowBase = AbsoluteAlignment.materializeModifier(composer, rowModifier)
                        // The row node is emitted with the same create-or-reuse and update
                        // sequence as the column, reusing the column's node setters.
                        composer.startReusableNode()
                        if (composer.inserting) {
                            composer.createNode(nodeConstructor)
                        } else {
                            composer.useNode()
                        }
                        AnchoredGroupPath.set_impl(composer, rowPolicy, setMeasurePolicy)
                        AnchoredGroupPath.set_impl(composer, rowLocalMap, setLocals)
                        if (composer.inserting || composer.rememberedValue() != Integer.valueOf(rowKeyHash)) {
                            `Modifier$_CC`.m(rowKeyHash, composer, rowKeyHash, setKeyHash)
                        }
                        AnchoredGroupPath.set_impl(composer, rowBase, setModifier)
                        ProgressIndicatorKt.CircularProgressIndicator_4lLiAd8(SizeKt.size_3ABfNKs(companion, spinnerSize),
                            color, 2f, 0L, 0, 0.0f, composer, 390)
                        TextKt.Text_Nvy7gAk("Loading models...",
                            OffsetKt.`padding_qDBjuR0$default`(companion, 12f, 0.0f, 0.0f, 0.0f, 14), 0L, 0L, null,
                            null, null, 0L, null, 0L, 0, false, 0, 0, null, composer, 54, 0, 262140)
                        // end(true) closes the row node, and the following end(false) closes the
                        // loading replace group.
                        composer.end(true)
                        composer.end(false)
                    } else {
                        composer.startReplaceGroup(-794323899)
                        // The form card receives the name, base-model, prompt, temperature,
                        // context, saving and status states, so edits made through it show up here
                        // on recomposition.
                        BrandColorsKt.BrandCard(null,
                            Expect_jvmKt.rememberComposableLambda(-1508175988,
                                ModelWizardFormCard(color, nameValid, colors, baseModels, customModels, scope, url,
                                    isEditing, name, showBaseModelPicker, baseModel, isGeneratingPrompt,
                                    systemPrompt, showPromptModelPicker, statusMessage, statusIsError, temperature,
                                    ctxIndex, prefs, isSaving, isLoading), composer), composer, 48)
                        // Status text is rendered only when the message is non-blank. If it stays
                        // blank, the else branch opens an empty group so both branches leave
                        // matching group structure.
                        if (!statusMessage.value.isBlank()) {
                            composer.startReplaceGroup(-781118488)
                            val message = statusMessage.value
                            val bodySmallStyle = (composer.consume(TypographyKt.LocalTypography) as Typography).bodySmall
                            val textColor: Long
                            // Error messages take the theme's error color, and other messages take
                            // the brand color passed in. Each path opens its own small group, so
                            // the theme lookup in the error path keeps a stable slot.
                            if (statusIsError.value) {
                                composer.startReplaceGroup(667545058)
                                textColor = (composer.consume(ColorSchemeKt.LocalColorScheme) as ColorScheme).error
                                composer.end(false)
                            } else {
                                composer.startReplaceGroup(667545409)
                                composer.end(false)
                                textColor = color
                            }
                            TextKt.Text_Nvy7gAk(message, OffsetKt.padding_VpY3zN4(companion, 16f, 4f), textColor, 0L,
                                null, null, null, 0L, null, 0L, 0, false, 0, 0, bodySmallStyle, composer, 48, 0, 131064)
                        } else {
                            composer.startReplaceGroup(-808490651)
                        }
                        // Closes whichever status group was opened above, in either branch.
                        composer.end(false)
                        val sectionPadding = 12f
                        BadgeKt.HorizontalDivider_9IZ8Weo(OffsetKt.padding_VpY3zN4(companion, sectionPadding, sectionPadding),
                            0.0f, BrandColorsKt.brandSurfaceVariant(composer), composer, 0, 2)
                        val outlinedButtonColors = BrandColorsKt.brandOutlinedButtonColors(composer)
                        val cornerRadius = 8f
                        val buttonShape = RoundedCornerShapeKt.RoundedCornerShape_0680j_4(cornerRadius)
                        val buttonModifier = OffsetKt.`padding_VpY3zN4$default`(SizeKt.fillMaxWidth(companion, 1.0f),
                            sectionPadding, 0.0f, 2)
                        // The toggle callback for the download section is created once and
                        // remembered. Later recompositions reuse it rather than building a new
                        // one.
                        value = composer.rememberedValue()
                        if (value === empty) {
                            value = SectionToggle(showAddSection, 27)
                            composer.updateRememberedValue(value)
                        }
                        // The button label is built from baseModels and isPulling, so it updates
                        // when the installed list or the pull state changes.
                        BadgeKt.OutlinedButton(value as Function0<Unit>, buttonModifier, false, buttonShape,
                            outlinedButtonColors, null, null,
                            Expect_jvmKt.rememberComposableLambda(-177516525,
                                DownloadToggleLabel(baseModels, 8, isPulling), composer), composer,
                            805306422, 484)
                        // The download section is hidden only when the toggle is off and no pull
                        // is running. An active pull keeps it open even if the user toggles it
                        // closed.
                        if (!showAddSection.value && !isPulling.value) {
                            composer.startReplaceGroup(-808490651)
                            composer.end(false)
                        } else {
                            composer.startReplaceGroup(-779796214)
                            // The installed base-model list card is shown only when at least one
                            // base model exists. An empty list yields just an empty group.
                            if (!baseModels.isEmpty()) {
                                composer.startReplaceGroup(-779878209)
                                BrandColorsKt.BrandCard(null,
                                    Expect_jvmKt.rememberComposableLambda(1725231417,
                                        InstalledBaseModelsList(color, baseModels,
                                            baseModelsExpanded, 5), composer), composer, 48)
                            } else {
                                composer.startReplaceGroup(-808490651)
                            }
                            composer.end(false)
                            // The download card gets the pull progress, status, name and error
                            // states along with both model lists and the selected base model, so a
                            // completed pull can be reflected in the rest of the screen.
                            BrandColorsKt.BrandCard(null,
                                Expect_jvmKt.rememberComposableLambda(-1644652706,
                                    DownloadModelCard(color, scope, url, prefs, isPulling, showCuratedPicker,
                                        pullProgress, pullStatus, statusMessage, statusIsError, pullName, isLoading,
                                        baseModels, customModels, baseModel, pullError, colors), composer),
                                composer, 48)
                            composer.end(false)
                        }
                        // The manage-custom-models button and its divider appear only when there
                        // is at least one custom model.
                        if (!customModels.isEmpty()) {
                            composer.startReplaceGroup(-771698115)
                            BadgeKt.HorizontalDivider_9IZ8Weo(OffsetKt.padding_VpY3zN4(companion, sectionPadding,
                                sectionPadding), 0.0f, BrandColorsKt.brandSurfaceVariant(composer), composer, 0, 2)
                            val outlinedButtonColors2 = BrandColorsKt.brandOutlinedButtonColors(composer)
                            val buttonShape2 = RoundedCornerShapeKt.RoundedCornerShape_0680j_4(cornerRadius)
                            val buttonModifier2 = OffsetKt.`padding_VpY3zN4$default`(SizeKt.fillMaxWidth(companion,
                                1.0f), sectionPadding, 0.0f, 2)
                            // The remove-section toggle is also created once and remembered, like
                            // the add-section toggle.
                            value = composer.rememberedValue()
                            if (value === empty) {
                                value = SectionToggle(showRemoveSection, 28)
                                composer.updateRememberedValue(value)
                            }
                            val onToggleRemove = value as Function0<Unit>
                            val removeButtonContent = Expect_jvmKt.rememberComposableLambda(-1975580186,
                                ManageCustomModelsLabel(8, customModels), composer)
                            BadgeKt.OutlinedButton(onToggleRemove, buttonModifier2, false, buttonShape2,
                                outlinedButtonColors2, null, null, removeButtonContent, composer, 805306422, 484)
                        } else {
                            composer.startReplaceGroup(-808490651)
                        }
                        composer.end(false)
                        // The management list needs both the toggle to be on and at least one
                        // custom model. If the list becomes empty, it hides even while
                        // showRemoveSection stays true.
                        if (showRemoveSection.value && !customModels.isEmpty()) {
                            composer.startReplaceGroup(-808490650)
                            // One BrandCard is emitted per custom model name, in list order. Each
                            // card gets the edit-related states so choosing a model can fill the
                            // form above.
                            val it = customModels.listIterator()
                            while (it.hasNext()) {
                                val modelName = it.next()
                                BrandColorsKt.BrandCard(null,
                                    Expect_jvmKt.rememberComposableLambda(-250479230,
                                        ModelWizardModelCard(modelName, scope, url, name,
                                            baseModels, baseModel, systemPrompt, temperature, ctxIndex,
                                            isEditing, removeConfirm), composer), composer, 48)
                            }
                        } else {
                            composer.startReplaceGroup(-808490651)
                        }
                        composer.end(false)
                        // Closes the loaded-state replace group opened before the form card.
                        composer.end(false)
                    }
                    // Closes the column node opened at the start of this branch.
                    composer.end(true)
                } else {
                    // Skipping leaves the whole column, including all its cards, as it was in the
                    // last composition.
                    composer.skipToGroupEnd()
                }
            }
        }
    }
}
