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

class MessageListContent(
    @JvmField val `f$0`: LazyListState,
    @JvmField val `f$1`: ChatViewModel,
    @JvmField val `f$2`: Context,
    @JvmField val `f$3`: Function1<*, *>,
    @JvmField val `f$4`: SoftwareKeyboardController,
    @JvmField val `f$5`: MutableState<*>,
    @JvmField val `f$6`: FocusRequester,
    @JvmField val `f$7`: MutableState<*>,
    @JvmField val `f$8`: MutableState<*>,
    @JvmField val `f$9`: MutableState<*>
) : Function2<Any?, Any?, Any?> {

    override fun invoke(o: Any?, o1: Any?): Any? {
        val impl = o as ComposerImpl
        val intValue = o1 as Int
        if (impl.shouldExecute(intValue and 1, (intValue and 3) != 2)) {
            val modifier = SizeKt.fillMaxSize(`Modifier$Companion`.`$$INSTANCE`, 1.0f)
            val empty = `Composer$Companion`.Empty
            var tapHandler = impl.rememberedValue()
            if (tapHandler === empty) {
                tapHandler = `SliderKt$sliderTapModifier$1`(5, `f$5`)
                impl.updateRememberedValue(tapHandler)
            }
            val listModifier = SuspendingPointerInputFilterKt.pointerInput(modifier, Unit,
                    tapHandler as PointerInputEventHandler)
            val horizontal = 12f
            val vertical = 8f
            val contentPadding = PaddingValuesImpl(horizontal, vertical, horizontal, vertical)
            val spacing = Arrangement.spacedBy_0680j_4(vertical)
            val model = `f$1`
            val context = `f$2`
            val onSelect = `f$3`
            val keyboard = `f$4`
            // every check runs so each input is recorded
            val changed = impl.changedInstance(model) or impl.changedInstance(context) or
                    impl.changed(onSelect) or impl.changed(keyboard)
            var content = impl.rememberedValue()
            if (changed || content === empty) {
                content = `CheckboxKt$$ExternalSyntheticLambda3`(model, context, onSelect, keyboard, `f$6`, `f$7`,
                        `f$8`, `f$9`, 1)
                impl.updateRememberedValue(content)
            }
            OffsetKt.LazyColumn(listModifier, `f$0`, contentPadding, spacing, null, null, false, null,
                    content as Function1<*, *>, impl, 24960, 488)
            return Unit
        }
        impl.skipToGroupEnd()
        return Unit
    }
}
