/*
 * Composable content that lays out a LazyColumn filling the available space, with a pointer-input
 * handler built from tapState and item content built from the model, context, callbacks and shared
 * states. The composer's remembered slots cache both: the tap handler is created once, and the
 * item content is rebuilt only when model, context, onSelect or keyboard changes. When the
 * composer allows skipping, nothing is laid out and the earlier output stays.
 */
package helium314.keyboard.latin.ai

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValuesImpl
import androidx.compose.foundation.layout.SizeKt
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.material3.`CheckboxKt$$ExternalSyntheticLambda3`
import androidx.compose.material3.`SliderKt$sliderTapModifier$1`
import androidx.compose.runtime.`Composer$Companion`
import androidx.compose.runtime.ComposerImpl
import androidx.compose.runtime.MutableState
import androidx.compose.ui.`Modifier$Companion`
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.geometry.OffsetKt
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.SuspendingPointerInputFilterKt
import androidx.compose.ui.platform.SoftwareKeyboardController

/**
 * Runs as a composable body taking a composer and change flags; its fields are only read here,
 * never reassigned.
 */
class MessageListContent(
    @JvmField val listState: LazyListState,
    @JvmField val model: ChatViewModel,
    @JvmField val context: Context,
    @JvmField val onSelect: Function1<*, *>,
    @JvmField val keyboard: SoftwareKeyboardController,
    @JvmField val tapState: MutableState<*>,
    @JvmField val focusRequester: FocusRequester,
    @JvmField val keyboardVisible: MutableState<*>,
    @JvmField val messageSheetTarget: MutableState<*>,
    @JvmField val fullscreenAttachmentPath: MutableState<*>
) : Function2<Any?, Any?, Any?> {

    override fun invoke(composerArg: Any?, changedArg: Any?): Any? {
        val impl = composerArg as ComposerImpl
        val changedFlags = changedArg as Int
        // A value of 2 in the low two bits of changedFlags means no input changed, which lets the
        // composer skip the body.
        if (impl.shouldExecute(changedFlags and 1, (changedFlags and 3) != 2)) {
            val modifier = SizeKt.fillMaxSize(`Modifier$Companion`.`$$INSTANCE`, 1.0f)
            val empty = `Composer$Companion`.Empty
            // Remembered values are read back in call order, so this read must stay before the one
            // for the content on every composition.
            var tapHandler = impl.rememberedValue()
            if (tapHandler === empty) {
                tapHandler = `SliderKt$sliderTapModifier$1`(5, tapState)
                impl.updateRememberedValue(tapHandler)
            }
            val listModifier = SuspendingPointerInputFilterKt.pointerInput(modifier, Unit,
                    tapHandler as PointerInputEventHandler)
            val horizontal = 12f
            val vertical = 8f
            val contentPadding = PaddingValuesImpl(horizontal, vertical, horizontal, vertical)
            // The same 8 used for vertical padding also sets the gap between items.
            val spacing = Arrangement.spacedBy_0680j_4(vertical)
            // every check runs so each input is recorded
            val changed = impl.changedInstance(model) or impl.changedInstance(context) or
                    impl.changed(onSelect) or impl.changed(keyboard)
            var content = impl.rememberedValue()
            // focusRequester and the four MutableState fields are not compared, so a new instance
            // of only those keeps the cached content.
            if (changed || content === empty) {
                content = `CheckboxKt$$ExternalSyntheticLambda3`(model, context, onSelect, keyboard, focusRequester, keyboardVisible,
                        messageSheetTarget, fullscreenAttachmentPath, 1)
                impl.updateRememberedValue(content)
            }
            OffsetKt.LazyColumn(listModifier, listState, contentPadding, spacing, null, null, false, null,
                    content as Function1<*, *>, impl, 24960, 488)
            return Unit
        }
        // Skipping the group keeps what the previous composition emitted.
        impl.skipToGroupEnd()
        return Unit
    }
}
