/*
 * Draws one of six small chat icons into a composer passed in explicitly, chosen by classId: the
 * temperature label, the search clear button, the attach glyph, the menu glyph with its unread
 * badge, the send or stop button, and the system prompt star. An instance is invoked with a
 * composer and a changed-flags Int. It reads its ChatViewModel on every call, so the icon follows
 * the model's current state. Each branch opens and closes its own composer groups in pairs.
 * Branches 3 and 4 also build a layout node by hand and close it with end(true).
 */
package helium314.keyboard.latin.ai

import helium314.keyboard.compat.androidx.compose.foundation.ImageKt
import helium314.keyboard.compat.androidx.compose.foundation.layout.BoxKt
import helium314.keyboard.compat.androidx.compose.foundation.layout.FlowRowOverflow
import helium314.keyboard.compat.androidx.compose.foundation.layout.OffsetKt
import helium314.keyboard.compat.androidx.compose.foundation.layout.SizeKt
import helium314.keyboard.compat.androidx.compose.foundation.shape.RoundedCornerShapeKt
import helium314.keyboard.compat.androidx.compose.material3.BadgeKt
import helium314.keyboard.compat.androidx.compose.material3.ColorScheme
import helium314.keyboard.compat.androidx.compose.material3.ColorSchemeKt
import helium314.keyboard.compat.androidx.compose.material3.consume
import helium314.keyboard.compat.androidx.compose.material3.IconKt
import helium314.keyboard.compat.androidx.compose.material3.TextKt
import androidx.compose.material3.Typography
import helium314.keyboard.compat.androidx.compose.material3.TypographyKt
import helium314.keyboard.compat.androidx.compose.runtime.AnchoredGroupPath
import helium314.keyboard.compat.androidx.compose.runtime.`Composer$Companion`
import helium314.keyboard.compat.androidx.compose.runtime.ComposerImpl
import helium314.keyboard.compat.androidx.compose.ui.AbsoluteAlignment
import helium314.keyboard.compat.androidx.compose.ui.`Alignment$Companion`
import helium314.keyboard.compat.androidx.compose.ui.`Modifier$Companion`
import helium314.keyboard.compat.androidx.compose.ui.`Modifier$_CC`
import androidx.compose.ui.graphics.Color
import helium314.keyboard.compat.androidx.compose.ui.graphics.ColorKt
import helium314.keyboard.compat.androidx.compose.ui.graphics.`copy_wmQWz5c$default`
import helium314.keyboard.compat.androidx.compose.runtime.end
import helium314.keyboard.compat.androidx.compose.runtime.shouldExecute
import helium314.keyboard.compat.androidx.compose.runtime.currentCompositionLocalScope
import helium314.keyboard.compat.androidx.compose.ui.node.`ComposeUiNode$Companion`
import helium314.keyboard.compat.androidx.core.os.BundleKt
import helium314.keyboard.R
import helium314.keyboard.settings.screens.BrandColorsKt
import helium314.keyboard.compat.kotlin.math.MathKt

/**
 * classId selects the branch in invoke. Any value other than 0 to 4 draws the system prompt star,
 * which the screen requests with 5.
 */
class ConversationIcons(
    @JvmField val model: ChatViewModel,
    @JvmField val classId: Int
) : Function2<Any?, Any?, Any?> {

    /**
     * composerArg must be a ComposerImpl and changedArg an Int, or the casts throw
     * ClassCastException. The result is always Unit.
     */
    override fun invoke(composerArg: Any?, changedArg: Any?): Any? {
        val companion = `Modifier$Companion`.`$$INSTANCE`
        val impl = composerArg as ComposerImpl
        val changed = changedArg as Int
        // shouldExecute gets the lowest bit of changed and whether its two low bits differ from 2.
        // With changed 2 the second argument is false, and with 0 or 3 it is true. When
        // shouldExecute answers false, nothing is emitted and the composer skips to the end of the
        // group.
        if (!impl.shouldExecute(changed and 1, (changed and 3) != 2)) {
            impl.skipToGroupEnd()
            return Unit
        }
        when (classId) {
            0 -> {
                // current chat temperature, or a thermometer when none is set
                val text = if (model.currentChatTemperature != null) "%.1f".format(model.currentChatTemperature) else "🌡️"
                // Both branches open and close a replace group with their own key, so the composer
                // sees a balanced group whichever branch runs. Only the branch with a temperature
                // reads the brand colour inside its group.
                val color: Long
                if (model.currentChatTemperature != null) {
                    impl.startReplaceGroup(-2015647429)
                    color = BrandColorsKt.brandTeal(impl)
                    impl.end(false)
                } else {
                    impl.startReplaceGroup(-2015646700)
                    impl.end(false)
                    color = Color.Gray.value.toLong()
                }
                // A number is drawn at 13 sp and the thermometer at 16 sp. "%.1f" keeps one
                // decimal in the default locale, so 0.7 shows as 0.7 and 1.0 as 1.0, with whatever
                // decimal separator that locale uses.
                TextKt.Text_Nvy7gAk(text, null, color,
                        BundleKt.getSp(if (model.currentChatTemperature != null) 13 else 16), null, null, null,
                        0L, null, 0L, 0, false, 1, 0, null, impl, 0, 24576, 245738)
            }
            1 -> {
                // clear button, shown only while a search query is entered
                if (model.searchQuery.length > 0) {
                    impl.startReplaceGroup(708993616)
                    // The click action is remembered. A new one is built and stored only when the
                    // model instance changed or nothing is remembered yet, so recompositions hand
                    // the button the same object.
                    val changedInstance = impl.changedInstance(model)
                    var onClick = impl.rememberedValue()
                    if (changedInstance || onClick === `Composer$Companion`.Empty) {
                        onClick = ChatViewModelActions(model, 7)
                        impl.updateRememberedValue(onClick)
                    }
                    @Suppress("UNCHECKED_CAST")
                    BadgeKt.IconButton(onClick as Function0<Unit>, null, false, null, null, SecureApiKeys.clearSearchIcon,
                            impl, 1572864, 62)
                } else {
                    // The empty branch still opens a group with its own key, so the single
                    // end(false) below closes whichever group was started.
                    impl.startReplaceGroup(646298875)
                }
                impl.end(false)
            }
            2 -> {
                // The painter comes from the attach drawable. The tint is the theme's onSurface
                // with its alpha lowered.
                val painter = MathKt.painterResource(R.drawable.ic_attach_file, 0, impl)
                val onSurface = (impl.consume(ColorSchemeKt.LocalColorScheme) as ColorScheme).onSurface
                // dimmed once the attachment limit is reached
                val tint = Color.`copy_wmQWz5c$default`(if (model.queuedAttachments.size < 4) 0.65f else 0.3f, onSurface)
                // The icon is fixed at 24, and "Attach" is its accessibility label. With three
                // queued attachments the alpha is 0.65, and from four on it is 0.3.
                IconKt.Icon_ww6aTOc_2(painter, "Attach", SizeKt.size_3ABfNKs(companion, 24f), tint, impl, 432, 0)
            }
            3 -> {
                // Builds a Box layout node directly, with content aligned top start. The node is
                // created on first insertion or reused on recomposition. Then its measure policy,
                // composition locals, key hash and modifier are set, in that order.
                val policy = BoxKt.maybeCachedBoxMeasurePolicy(`Alignment$Companion`.TopStart, false)
                val compositeKeyHashCode = impl.compositeKeyHashCode
                // The 64-bit compositeKeyHashCode is folded to an Int by xoring its high half into
                // its low half. For example, 0x1_00000002 gives 1 xor 2 = 3.
                val keyHash = (compositeKeyHashCode xor (compositeKeyHashCode ushr 32)).toInt()
                val map = impl.currentCompositionLocalScope()
                val modifier = AbsoluteAlignment.materializeModifier(impl, companion)
                val constructor = `ComposeUiNode$Companion`.Constructor
                impl.startReusableNode()
                if (impl.inserting) {
                    impl.createNode(constructor)
                } else {
                    impl.useNode()
                }
                AnchoredGroupPath.set_impl(impl, policy, `ComposeUiNode$Companion`.SetMeasurePolicy)
                AnchoredGroupPath.set_impl(impl, map, `ComposeUiNode$Companion`.SetResolvedCompositionLocals)
                val setCompositeKeyHash = `ComposeUiNode$Companion`.SetCompositeKeyHash
                // The key hash is written only when the node is new or the remembered hash
                // differs, so an unchanged node skips this update.
                if (impl.inserting || impl.rememberedValue() != keyHash) {
                    `Modifier$_CC`.m(keyHash, impl, keyHash, setCompositeKeyHash)
                }
                AnchoredGroupPath.set_impl(impl, modifier, `ComposeUiNode$Companion`.SetModifier)
                val overflow = FlowRowOverflow.INSTANCE
                // The menu glyph is drawn first, so the badge emitted after it is placed over it.
                TextKt.Text_Nvy7gAk("☰", null, BrandColorsKt.brandTeal(impl), 0L, null, null, null, 0L,
                        null, 0L, 0, false, 0, 0,
                        (impl.consume(TypographyKt.LocalTypography) as Typography).titleLarge, impl, 6, 0,
                        131066)
                // No badge appears when there are no unread chat ids and the unscoped flag is
                // false. Either one alone shows it. The two branches use distinct group keys and
                // share the end(false) below.
                if (model.unreadChatIds.isEmpty() && !model.unreadHasUnscoped) {
                    impl.startReplaceGroup(1699800947)
                } else {
                    // The badge is 8 in size, aligned top end, shifted 2 right and 1 up, and
                    // filled with a fixed colour in a circle shape.
                    impl.startReplaceGroup(1739194879)
                    // unread badge in the top-end corner of the menu icon
                    BoxKt.Box(ImageKt.background_bw27NRU(OffsetKt.offset_VpY3zN4(overflow.align(SizeKt.size_3ABfNKs(companion,
                            8f), `Alignment$Companion`.TopEnd), 2f, -1f), ColorKt.Color(4294940672L),
                            RoundedCornerShapeKt.CircleShape), impl, 0)
                }
                impl.end(false)
                // end(true) closes the node opened by startReusableNode. It must follow end(false)
                // so the inner replace group is closed first.
                impl.end(true)
            }
            4 -> {
                // The node is built the same way as in branch 3, but the content is centred in the
                // Box.
                val policy = BoxKt.maybeCachedBoxMeasurePolicy(`Alignment$Companion`.Center, false)
                val compositeKeyHashCode = impl.compositeKeyHashCode
                val keyHash = (compositeKeyHashCode xor (compositeKeyHashCode ushr 32)).toInt()
                val map = impl.currentCompositionLocalScope()
                val modifier = AbsoluteAlignment.materializeModifier(impl, companion)
                val constructor = `ComposeUiNode$Companion`.Constructor
                impl.startReusableNode()
                if (impl.inserting) {
                    impl.createNode(constructor)
                } else {
                    impl.useNode()
                }
                AnchoredGroupPath.set_impl(impl, policy, `ComposeUiNode$Companion`.SetMeasurePolicy)
                AnchoredGroupPath.set_impl(impl, map, `ComposeUiNode$Companion`.SetResolvedCompositionLocals)
                val setCompositeKeyHash = `ComposeUiNode$Companion`.SetCompositeKeyHash
                if (impl.inserting || impl.rememberedValue() != keyHash) {
                    `Modifier$_CC`.m(keyHash, impl, keyHash, setCompositeKeyHash)
                }
                AnchoredGroupPath.set_impl(impl, modifier, `ComposeUiNode$Companion`.SetModifier)
                // stop square while sending, send arrow otherwise
                if (model.isSending) {
                    impl.startReplaceGroup(1959135913)
                    // The stop mark is a white square of size 16 with corners rounded by 2.
                    BoxKt.Box(ImageKt.background_bw27NRU(SizeKt.size_3ABfNKs(companion, 16f), Color.White,
                            RoundedCornerShapeKt.RoundedCornerShape_0680j_4(2f)), impl, 0)
                    impl.end(false)
                } else {
                    impl.startReplaceGroup(1959470217)
                    // The send arrow is drawn in white using the titleLarge style.
                    TextKt.Text_Nvy7gAk("➤", null, Color.White, 0L, null, null, null, 0L, null, 0L, 0,
                            false, 0, 0, (impl.consume(TypographyKt.LocalTypography) as Typography).titleLarge,
                            impl, 390, 0, 131066)
                    impl.end(false)
                }
                impl.end(true)
            }
            else -> {
                // filled star when the chat has a system prompt
                TextKt.Text_Nvy7gAk(if (model.currentChatSystemPrompt.isNotBlank()) "★" else "☆", null,
                        BrandColorsKt.brandTeal(impl), 0L, null, null, null, 0L,
                        null, 0L, 0, false, 0, 0,
                        (impl.consume(TypographyKt.LocalTypography) as Typography).titleLarge, impl, 0, 0,
                        131066)
            }
        }
        // Every branch that did not skip ends here, so callers get Unit either way.
        return Unit
    }
}
