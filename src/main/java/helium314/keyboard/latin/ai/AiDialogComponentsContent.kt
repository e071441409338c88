/*
 * Renders the AI actions dialog body as a Compose column driven by shared MutableState objects,
 * which the click actions it builds also receive, so those actions change what is shown by writing
 * the states. The hidden, busy and items values choose between two layouts: an idle input area
 * with a mic and Send button, or a busy reply area with its own mic, reply field and send button.
 * Two Android EditTexts passed in by the caller are embedded through AndroidView rather than
 * created here. The error line and the auto-scrolling result text sit between these areas, and the
 * header title switches while listening.
 */
package helium314.keyboard.latin.ai

import android.content.Context
import android.content.SharedPreferences
import android.os.Handler
import android.widget.EditText
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import helium314.keyboard.R
import helium314.keyboard.latin.DismissClickAction
import helium314.keyboard.latin.LatinIME
import kotlin.jvm.internal.Ref

// Content of the AI actions dialog: header, input row, status line, result text and reply row.
internal class AiDialogComponentsContent(
    val errorState: MutableState<String>,
    val resultState: MutableState<String>,
    val hiddenState: MutableState<Boolean>,
    val busyState: MutableState<Boolean>,
    val listeningState: MutableState<Boolean>,
    val items: List<*>,
    val imeEditText: ImeEditText,
    val dismissRef: Ref.ObjectRef<*>,
    val prefs: SharedPreferences,
    val handler: Handler,
    val ime: LatinIME,
    val replyEditText: ImeEditText,
    val prompt: String,
    val pendingRef: Ref.ObjectRef<*>,
) {
    /**
     * Because this is an operator invoke, an instance is called like a function inside a
     * composition. Each read of a state's value below subscribes this content, so writing any
     * shared state from an action recomposes it. For example, hidden false, busy true and items
     * empty gives the header with the close mark, the result if it is non-empty, and the reply
     * row. The input row is skipped because it needs busy false.
     */
    @Composable
    operator fun invoke() {
        // remember returns the same MutableState object passed to the constructor, and those
        // properties are vals, so these locals are only aliases used to read value.
        val error = remember { errorState }
        val result = remember { resultState }
        val hidden = remember { hiddenState }
        val busy = remember { busyState }
        val listening = remember { listeningState }
        Column(
            modifier = Modifier.fillMaxWidth(1.0f).padding(16.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // The title's weight of 1 takes all width left after the icon and spacer, which pushes
            // the close mark to the right edge.
            Row(
                modifier = Modifier.fillMaxWidth(1.0f),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Icon(
                    painter = painterResource(R.drawable.ic_ai_actions),
                    contentDescription = null,
                    modifier = Modifier.size(20.dp),
                    tint = Color.Unspecified,
                )
                Spacer(modifier = Modifier.width(8.dp))
                // The title text and its colour follow listening, using the same colour constant
                // that the mic buttons use while listening.
                Text(
                    text = if (listening.value) "Listening..." else "AI Actions",
                    modifier = Modifier.weight(1.0f),
                    color = if (listening.value) Color(4293212469) else MaterialTheme.colorScheme.onSurface,
                    fontSize = 16.sp,
                    fontWeight = FontWeight.Bold,
                )
                // The close mark is left out whenever hidden is true. Its click goes to
                // DismissClickAction, built from the shared dismissRef.
                if (!hidden.value) {
                    Text(
                        text = "\u2715",
                        modifier = Modifier.clickable(onClick = DismissClickAction(dismissRef)).padding(4.dp),
                        color = Color(4287137928),
                        fontSize = 18.sp,
                    )
                }
            }
            Spacer(modifier = Modifier.height(12.dp))
            // The input area needs the dialog not hidden, no request busy and items empty, so a
            // non-empty items list removes it even when idle.
            if (!hidden.value && !busy.value && items.isEmpty()) {
                // The factory runs when this view enters composition and returns the caller's
                // existing imeEditText instead of building a new view. It sets the text size to 13
                // each time; setTextSize(float) uses sp units.
                AndroidView(
                    factory = { _: Context -> imeEditText.apply { setTextSize(13.0f) } },
                    modifier = Modifier.fillMaxWidth(1.0f).heightIn(60.dp, 120.dp),
                )
                Spacer(modifier = Modifier.height(12.dp))
                Row(
                    modifier = Modifier.fillMaxWidth(1.0f),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // The mic button gets a new AiDialogClickAction on every recomposition, unlike
                    // the remembered send action. It receives all five states plus prompt and
                    // pendingRef, and true as its last argument, where the reply-row mic passes
                    // false.
                    Box(
                        modifier = Modifier.size(44.dp)
                            .background(
                                if (listening.value) Color(4293212469) else Color(4282532418),
                                CircleShape
                            )
                            .clickable(
                                onClick = AiDialogClickAction(
                                    items,
                                    hiddenState,
                                    busyState,
                                    errorState,
                                    resultState,
                                    prefs,
                                    handler,
                                    ime,
                                    replyEditText,
                                    prompt,
                                    pendingRef,
                                    listeningState,
                                    true
                                )
                            ),
                        contentAlignment = Alignment.Center,
                    ) {
                        Icon(
                            painter = painterResource(R.drawable.ic_shortcut_mic),
                            contentDescription = "Voice input",
                            modifier = Modifier.size(22.dp),
                            tint = Color.White,
                        )
                    }
                    // The send action is kept while its keys stay the same and this row stays
                    // composed. When busy becomes true the row leaves composition and the
                    // remembered action is dropped, so a new one is built when the row returns.
                    val sendAction = remember(
                        imeEditText, items, hiddenState, busyState, errorState, resultState,
                        prefs, handler, ime, replyEditText
                    ) {
                        AiDialogSendAction(
                            imeEditText,
                            items,
                            hiddenState,
                            busyState,
                            errorState,
                            resultState,
                            prefs,
                            handler,
                            ime,
                            replyEditText
                        )
                    }
                    // The Send colour is picked during composition from the EditText's current
                    // text. That text is a View value, not Compose state, so the colour changes
                    // only when a state read here triggers a recomposition.
                    Box(
                        modifier = Modifier.weight(1.0f).height(44.dp)
                            .background(
                                if (imeEditText.text.isNotBlank()) Color(4294940672) else Color(4283782485),
                                RoundedCornerShape(12.dp)
                            )
                            .clickable(onClick = sendAction),
                        contentAlignment = Alignment.Center,
                    ) {
                        Row(
                            horizontalArrangement = Arrangement.spacedBy(6.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            Icon(
                                painter = painterResource(R.drawable.ic_overlay_execute),
                                contentDescription = null,
                                modifier = Modifier.size(16.dp),
                                tint = Color.White,
                            )
                            Text(
                                text = "Send",
                                color = Color.White,
                                fontWeight = FontWeight.Bold,
                            )
                        }
                    }
                }
            }
            // The error line shows only while not busy, next to an indeterminate spinner. When
            // busy turns true the line disappears, although the message stays in errorState.
            if (error.value.length > 0 && !busy.value) {
                Row(
                    modifier = Modifier.padding(bottom = 8.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(16.dp),
                        color = Color(4294940672),
                        strokeWidth = 2.dp,
                    )
                    Text(
                        text = error.value,
                        color = Color(4294940672),
                        fontSize = 13.sp,
                    )
                }
            }
            // The result box is at most 80dp tall and scrolls. With an empty result the whole
            // block leaves composition, including its scroll state, so scrolling starts fresh the
            // next time text appears.
            if (result.value.length > 0) {
                val scroll = rememberScrollState()
                // Keyed on the text, so each change cancels the running animation and scrolls to
                // the current bottom, keeping the newest output visible as the result grows.
                LaunchedEffect(result.value) {
                    scroll.animateScrollTo(scroll.maxValue)
                }
                Box(
                    modifier = Modifier.fillMaxWidth(1.0f).heightIn(max = 80.dp).verticalScroll(scroll)
                        .padding(bottom = 12.dp),
                ) {
                    // While busy the text is bold in a separate colour constant. Once busy is
                    // false it switches to normal weight in the theme's onSurface colour.
                    Text(
                        text = result.value,
                        color = if (busy.value) Color(4283215696) else MaterialTheme.colorScheme.onSurface,
                        fontSize = 14.sp,
                        fontWeight = if (!busy.value) FontWeight.Normal else FontWeight.Bold,
                    )
                }
            }
            // The reply area needs busy true and hidden false, so it never appears together with
            // the input area, which needs busy false.
            if (busy.value && !hidden.value) {
                Row(
                    modifier = Modifier.fillMaxWidth(1.0f).padding(top = 8.dp),
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // A smaller version of the input mic, with the same colour rule and the same
                    // arguments except that the final flag is false.
                    Box(
                        modifier = Modifier.size(36.dp)
                            .background(
                                if (listening.value) Color(4293212469) else Color(4282532418),
                                CircleShape
                            )
                            .clickable(
                                onClick = AiDialogClickAction(
                                    items,
                                    hiddenState,
                                    busyState,
                                    errorState,
                                    resultState,
                                    prefs,
                                    handler,
                                    ime,
                                    replyEditText,
                                    prompt,
                                    pendingRef,
                                    listeningState,
                                    false
                                )
                            ),
                        contentAlignment = Alignment.Center,
                    ) {
                        Icon(
                            painter = painterResource(R.drawable.ic_shortcut_mic),
                            contentDescription = "Voice reply",
                            modifier = Modifier.size(18.dp),
                            tint = Color.White,
                        )
                    }
                    // The caller's replyEditText is inserted the same way as the input field, at
                    // size 12. It fills the width between the two 36dp buttons and grows from 36dp
                    // to at most 80dp.
                    AndroidView(
                        factory = { _: Context -> replyEditText.apply { setTextSize(12.0f) } },
                        modifier = Modifier.weight(1.0f).heightIn(36.dp, 80.dp),
                    )
                    // Remembered like the send action, but the reply action is not given
                    // listeningState, prompt or pendingRef.
                    val replyAction = remember(
                        replyEditText, items, hiddenState, busyState, errorState, resultState,
                        prefs, handler, ime
                    ) {
                        AiDialogReplyAction(
                            replyEditText,
                            items,
                            hiddenState,
                            busyState,
                            errorState,
                            resultState,
                            prefs,
                            handler,
                            ime
                        )
                    }
                    // Unlike the Send button in the input row, this button keeps one fixed colour
                    // whatever the reply field contains.
                    Box(
                        modifier = Modifier.size(36.dp)
                            .background(Color(4294940672), CircleShape)
                            .clickable(onClick = replyAction),
                        contentAlignment = Alignment.Center,
                    ) {
                        Icon(
                            painter = painterResource(R.drawable.ic_overlay_execute),
                            contentDescription = "Send",
                            modifier = Modifier.size(16.dp),
                            tint = Color.White,
                        )
                    }
                }
            }
        }
    }
}
