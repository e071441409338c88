/*
 * Supplies three composable bodies chosen by classId. A classId of 0 draws a near-opaque black
 * overlay over the whole screen, centring a thumbnail from rememberThumbnailBitmap(48, 0,
 * composer, text); 1 forwards text and onClick to ExamplePromptChip; and any other value forwards
 * them to FullscreenImageDialog. The overlay's click runs onClick through a RememberedClick cached
 * in the composer and rebuilt only when onClick changes. The composer and change flags arrive
 * untyped through Function2 and are cast back in each branch.
 */
package helium314.keyboard.latin.ai

import helium314.keyboard.compat.androidx.compose.foundation.ImageKt
import helium314.keyboard.compat.androidx.compose.foundation.layout.BoxKt
import helium314.keyboard.compat.androidx.compose.foundation.layout.OffsetKt
import helium314.keyboard.compat.androidx.compose.foundation.layout.SizeKt
import helium314.keyboard.compat.androidx.compose.runtime.AnchoredGroupPath
import androidx.compose.runtime.Composer
import helium314.keyboard.compat.androidx.compose.runtime.ComposerImpl
import helium314.keyboard.compat.androidx.compose.ui.AbsoluteAlignment
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import helium314.keyboard.compat.androidx.compose.ui.`Modifier$_CC`
import helium314.keyboard.compat.androidx.compose.ui.graphics.AndroidImageBitmap
import androidx.compose.ui.graphics.Color
import helium314.keyboard.compat.androidx.compose.ui.graphics.ColorKt
import helium314.keyboard.compat.androidx.compose.ui.graphics.`copy_wmQWz5c$default`
import helium314.keyboard.compat.androidx.compose.runtime.end
import helium314.keyboard.compat.androidx.compose.runtime.shouldExecute
import helium314.keyboard.compat.androidx.compose.runtime.currentCompositionLocalScope
import androidx.compose.ui.layout.ContentScale
import helium314.keyboard.compat.androidx.compose.ui.node.ComposeUiNode
import helium314.keyboard.settings.RememberedClick

class ImagePreviewContent(
    val text: String,
    val onClick: () -> Unit,
    flags: Int,
    val classId: Int,
) : Function2<Any?, Any?, Any?> {

    /**
     * Two-argument form: flags and classId default to 0, so it builds the overlay body.
     */
    constructor(text: String, onClick: () -> Unit) : this(text, onClick, 0, 0)

    override fun invoke(composerArg: Any?, changedArg: Any?): Any? {
        when (classId) {
            0 -> {
                val composer = composerArg as ComposerImpl
                val changedFlags = changedArg as Int
                // Worked trace: changedFlags 2 masks to 2, so the second argument is false, while
                // 0, 1 or 3 make it true. When shouldExecute returns false, the body is skipped
                // with skipToGroupEnd.
                if (composer.shouldExecute(changedFlags and 1, (changedFlags and 3) != 2)) {
                    // Fetched before the Box opens. A null result drops only the Image; the
                    // overlay still draws and stays clickable.
                    val thumbBitmap = rememberThumbnailBitmap(48, 0, composer, text)
                    val modifier = ImageKt.background_bw27NRU(
                        SizeKt.fillMaxSize(Modifier.Companion, 1.0f),
                        Color.`copy_wmQWz5c$default`(0.92f, Color.Black),
                        ColorKt.RectangleShape
                    )
                    // The same onClick reference is both compared by changed and captured by
                    // RememberedClick. A new onClick therefore replaces the cached click, while an
                    // unchanged one reuses it.
                    val localOnClick = onClick
                    val changed = composer.changed(localOnClick)
                    var lambdaTemp = composer.rememberedValue()
                    if (changed || lambdaTemp === Composer.Companion.Empty) {
                        lambdaTemp = RememberedClick(localOnClick, 10)
                        composer.updateRememberedValue(lambdaTemp)
                    }
                    val overlayContainer = ImageKt.`clickable_oSLSa3U$default`(
                        15, modifier, null, lambdaTemp as Function0<*>, false
                    )
                    // Box layout node centring the thumbnail
                    val measurePolicy = BoxKt.maybeCachedBoxMeasurePolicy(Alignment.Companion.Center, false)
                    val compositeKeyHashCode = composer.compositeKeyHashCode
                    // Folds the 64-bit key hash into an Int: the high 32 bits are xored into the
                    // low 32, then the result is truncated.
                    val keyHash = (compositeKeyHashCode xor (compositeKeyHashCode ushr 32)).toInt()
                    val localMap = composer.currentCompositionLocalScope()
                    val materializedModifier = AbsoluteAlignment.materializeModifier(composer, overlayContainer)
                    val constructor = ComposeUiNode.Companion.Constructor
                    composer.startReusableNode()
                    // Creates the Box node on first composition and reuses it afterwards. It stays
                    // open until the end(true) below, and the Image, if any, becomes its child.
                    if (composer.inserting) {
                        composer.createNode(constructor)
                    } else {
                        composer.useNode()
                    }
                    AnchoredGroupPath.set_impl(composer, measurePolicy, ComposeUiNode.Companion.SetMeasurePolicy)
                    AnchoredGroupPath.set_impl(composer, localMap, ComposeUiNode.Companion.SetResolvedCompositionLocals)
                    val setKeyHash = ComposeUiNode.Companion.SetCompositeKeyHash
                    if (composer.inserting || composer.rememberedValue() != keyHash) {
                        `Modifier$_CC`.m(keyHash, composer, keyHash, setKeyHash)
                    }
                    AnchoredGroupPath.set_impl(composer, materializedModifier, ComposeUiNode.Companion.SetModifier)
                    // Both cases open a replace group with its own key, so the single end(false)
                    // below always has a group to close.
                    if (thumbBitmap != null) {
                        composer.startReplaceGroup(-544642046)
                        // Fills the Box less 16 of padding on each side and scales with Fit, so
                        // the whole thumbnail stays visible without cropping.
                        ImageKt.Image_5h_nEew(
                            AndroidImageBitmap(thumbBitmap),
                            "attachment",
                            OffsetKt.padding_3ABfNKs(SizeKt.fillMaxSize(Modifier.Companion, 1.0f), 16f),
                            ContentScale.Companion.Fit,
                            composer,
                            25008,
                            232
                        )
                    } else {
                        composer.startReplaceGroup(-673567171)
                    }
                    composer.end(false)
                    // Closes the Box node, after the inner replace group has been closed.
                    composer.end(true)
                } else {
                    composer.skipToGroupEnd()
                }
                return Unit
            }
            1 -> {
                val composer = composerArg as ComposerImpl
                // Forwarding body with no skip check of its own. The flags are recomputed from 1
                // and passed to ExamplePromptChip with text and onClick.
                val updateChangedFlags = AnchoredGroupPath.updateChangedFlags(1)
                ExamplePromptChip(text, onClick, composer, updateChangedFlags)
            }
            else -> {
                val composer = composerArg as ComposerImpl
                // Same forwarding as the chip body, but the flags are recomputed from 49 for
                // FullscreenImageDialog.
                val updateChangedFlags = AnchoredGroupPath.updateChangedFlags(49)
                FullscreenImageDialog(text, onClick, composer, updateChangedFlags)
            }
        }
        return Unit
    }
}
