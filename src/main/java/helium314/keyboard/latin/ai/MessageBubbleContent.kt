/*
 * Holds two composable bodies in one function object, selected by classId. The twelve-argument
 * constructor fixes classId 0 and forwards the message data and callbacks to MessageBubble. The
 * eleven-argument constructor fixes classId 1 and emits a dialog body. That path builds a column
 * layout node by hand and sets its measure policy, composition locals, key hash and padding
 * modifier on it. It then composes the title under titleMedium, the content under bodyMedium and a
 * FlowRow of buttons before closing the node. Fields that one path does not use stay null or
 * false.
 */
package helium314.keyboard.latin.ai

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnKt
import androidx.compose.foundation.layout.ColumnMeasurePolicy
import androidx.compose.foundation.layout.OffsetKt
import androidx.compose.material3.TextKt
import androidx.compose.material3.Typography
import androidx.compose.material3.TypographyKt
import androidx.compose.runtime.AnchoredGroupPath
import androidx.compose.runtime.ComposerImpl
import androidx.compose.runtime.PersistentCompositionLocalMap
import androidx.compose.runtime.internal.Expect_jvmKt
import androidx.compose.ui.AbsoluteAlignment
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.`Modifier$_CC`
import androidx.compose.ui.node.ComposeUiNode
import helium314.keyboard.settings.dialogs.ThreeButtonAlertDialogKtLambda4
import helium314.keyboard.settings.dialogs.ThreeButtonAlertDialogKtLambda5
import helium314.keyboard.settings.dialogs.ThreeButtonAlertDialogKtLambda6

/**
 * classId 0 draws a [MessageBubble]; classId 1 lays out a dialog body as a column
 * with optional title, optional content and a row of buttons.
 */
class MessageBubbleContent private constructor(
    private val classId: Int,
    private val message: UiMessage?,
    private val isOutgoing: Boolean,
    private val senderName: String?,
    private val enableSpeaker: Boolean,
    private val onSpeaker: (() -> Unit)?,
    private val onCopy: ((String) -> Unit)?,
    private val onInsert: ((String) -> Unit)?,
    private val onReply: ((String) -> Unit)?,
    private val onCopyAll: (() -> Unit)?,
    private val onSaveTemplate: ((String) -> Unit)?,
    private val onSaveAll: (() -> Unit)?,
    private val compact: Boolean,
    private val title: ((ComposerImpl, Int) -> Unit)?,
    private val content: ((ComposerImpl, Int) -> Unit)?,
    private val contentFlag: Boolean,
    private val firstText: String?,
    private val firstAction: (() -> Unit)?,
    private val secondAction: (() -> Unit)?,
    private val secondText: String?,
    private val thirdAction: (() -> Unit)?,
    private val fourthAction: (() -> Unit)?,
    private val thirdText: String?
) : Function2<ComposerImpl, Int, Unit> {

    /**
     * Sets classId 0 and leaves the dialog fields empty; every callback here is non-null, which
     * the !! unwraps in invoke rely on.
     */
    constructor(
        message: UiMessage,
        isOutgoing: Boolean,
        senderName: String?,
        enableSpeaker: Boolean,
        onSpeaker: () -> Unit,
        onCopy: (String) -> Unit,
        onInsert: (String) -> Unit,
        onReply: (String) -> Unit,
        onCopyAll: () -> Unit,
        onSaveTemplate: (String) -> Unit,
        onSaveAll: () -> Unit,
        flags: Int
    ) : this(
        0, message, isOutgoing, senderName, enableSpeaker, onSpeaker, onCopy, onInsert, onReply, onCopyAll,
        onSaveTemplate, onSaveAll, false, null, null, false, null, null, null, null, null, null, null
    )

    /**
     * Sets classId 1 and empties the bubble fields; the four actions are non-null for the
     * FlowRow's !! unwraps, while title, content and the three texts may be null.
     */
    constructor(
        compact: Boolean,
        title: ((ComposerImpl, Int) -> Unit)?,
        content: ((ComposerImpl, Int) -> Unit)?,
        contentFlag: Boolean,
        firstText: String?,
        firstAction: () -> Unit,
        secondAction: () -> Unit,
        secondText: String?,
        thirdAction: () -> Unit,
        fourthAction: () -> Unit,
        thirdText: String?
    ) : this(
        1, null, false, null, false, null, null, null, null, null, null, null,
        compact, title, content, contentFlag, firstText, firstAction, secondAction, secondText, thirdAction,
        fourthAction, thirdText
    )

    override fun invoke(composer: ComposerImpl, arg: Int) {
        when (classId) {
            // The arg from the caller is not forwarded; MessageBubble receives a changed value
            // computed by updateChangedFlags from a fixed constant.
            0 -> MessageBubble(
                message!!,
                isOutgoing,
                senderName,
                enableSpeaker,
                onSpeaker!!,
                onCopy!!,
                onInsert!!,
                onReply!!,
                onCopyAll!!,
                onSaveTemplate!!,
                onSaveAll!!,
                composer,
                AnchoredGroupPath.updateChangedFlags(805306369)
            )
            else -> {
                if (composer.shouldExecute(arg and 1, (arg and 3) != 2)) {
                    // compact layout uses smaller padding
                    val start = if (compact) 8f else 16f
                    val end = if (compact) 8f else 16f
                    val top = if (compact) 8f else 16f
                    val bottom = if (!compact) 6f else 2f
                    val modifier = OffsetKt.padding_qDBjuR0(Modifier.Companion, start, top, end, bottom)
                    // The children stack from the top and align to the start edge.
                    val policy: ColumnMeasurePolicy =
                        ColumnKt.columnMeasurePolicy(Arrangement.Top, Alignment.Companion.Start, composer, 0)
                    val compositeKeyHashCode = composer.compositeKeyHashCode
                    // Folds the 64-bit composite key hash into an Int by XOR-ing its high and low
                    // halves; for example, 0x0000000100000002 gives 1 xor 2 = 3.
                    val keyHash = (compositeKeyHashCode xor (compositeKeyHashCode ushr 32)).toInt()
                    val map: PersistentCompositionLocalMap = composer.currentCompositionLocalScope()
                    val materialized = AbsoluteAlignment.materializeModifier(composer, modifier)
                    val constructor = ComposeUiNode.Companion.Constructor
                    // The node is created on first insertion and reused on recomposition. This
                    // must happen before the set_impl calls below, which update the node that is
                    // now current in the composer.
                    composer.startReusableNode()
                    if (composer.inserting) {
                        composer.createNode(constructor)
                    } else {
                        composer.useNode()
                    }
                    AnchoredGroupPath.set_impl(composer, policy, ComposeUiNode.Companion.SetMeasurePolicy)
                    AnchoredGroupPath.set_impl(composer, map, ComposeUiNode.Companion.SetResolvedCompositionLocals)
                    val setCompositeKeyHash = ComposeUiNode.Companion.SetCompositeKeyHash
                    // update the node's key hash only when it changed
                    if (composer.inserting || composer.rememberedValue() != keyHash) {
                        `Modifier$_CC`.m(keyHash, composer, keyHash, setCompositeKeyHash)
                    }
                    AnchoredGroupPath.set_impl(composer, materialized, ComposeUiNode.Companion.SetModifier)
                    // Both the null and the non-null case open a replace group with its own key.
                    // This keeps the group structure balanced, so the composer.end(false) that
                    // follows always has a group to close. Switching title between null and
                    // non-null replaces the group instead of matching old content.
                    if (title == null) {
                        composer.startReplaceGroup(-658590025)
                    } else {
                        composer.startReplaceGroup(-658590024)
                        // The title lambda runs with titleMedium as the provided default text
                        // style, so Text calls inside it that set no style inherit it; compact
                        // goes to the wrapper along with it.
                        AnchoredGroupPath.CompositionLocalProvider(
                            TextKt.LocalTextStyle.`defaultProvidedValue$runtime`(
                                (composer.consume(TypographyKt.LocalTypography) as Typography).titleMedium
                            ),
                            Expect_jvmKt.rememberComposableLambda(
                                -1928708888,
                                ThreeButtonAlertDialogKtLambda4(compact, title),
                                composer
                            ),
                            composer,
                            56
                        )
                    }
                    composer.end(false)
                    // The same balanced-group pattern as for title: a different key for null and
                    // non-null content, closed by the end(false) after it.
                    if (content == null) {
                        composer.startReplaceGroup(-658196294)
                    } else {
                        composer.startReplaceGroup(-658196293)
                        // Content runs under bodyMedium as the default text style, and contentFlag
                        // and compact are handed to the wrapper lambda together with it.
                        AnchoredGroupPath.CompositionLocalProvider(
                            TextKt.LocalTextStyle.`defaultProvidedValue$runtime`(
                                (composer.consume(TypographyKt.LocalTypography) as Typography).bodyMedium
                            ),
                            Expect_jvmKt.rememberComposableLambda(
                                -1640312623,
                                ThreeButtonAlertDialogKtLambda5(contentFlag, compact, content),
                                composer
                            ),
                            composer,
                            56
                        )
                    }
                    composer.end(false)
                    // The buttons go into a FlowRow arranged toward the end edge, so they wrap
                    // onto further lines when one line is too narrow. The three texts and four
                    // actions are passed to the wrapper lambda, which builds the buttons.
                    OffsetKt.FlowRow(
                        null, Arrangement.End, null, null, 0, 0,
                        Expect_jvmKt.rememberComposableLambda(
                            -579600247,
                            ThreeButtonAlertDialogKtLambda6(
                                firstText, firstAction!!, secondAction!!, secondText, thirdAction!!,
                                fourthAction!!, thirdText
                            ),
                            composer
                        ),
                        composer,
                        1572912
                    )
                    // Closes the reusable node opened by startReusableNode, ending the column
                    // after all three slots were emitted into it.
                    composer.end(true)
                } else {
                    // When skipped, the column node and everything inside it keep their state from
                    // the previous composition.
                    composer.skipToGroupEnd()
                }
            }
        }
    }
}
