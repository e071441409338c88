/*
 * Renders one of four Compose contents from a single `(Composer, Int) -> Unit` object, chosen by
 * which constructor built it. Each constructor packs its arguments into untyped slots: first,
 * flag, second and third. Content then casts those slots back by variant, so each cast has to
 * match the packing order or a ClassCastException follows. The variants are a model picker row
 * (0), a tool call card (1), a chat input field bound to ChatViewModel.inputText (2) and a
 * dictionary summary column (3). invoke wraps Content in a composable lambda and runs it with the
 * caller's composer.
 */
package helium314.keyboard.latin.ai

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Clear
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.em
import helium314.keyboard.R
import helium314.keyboard.latin.utils.createDictionaryTextAnnotated
import helium314.keyboard.settings.dialogs.DictionaryDetails
import java.io.File
import java.util.ArrayList
import java.util.Locale

// One class serves several composable contents; variant selects which one is shown.
class ModelPickerRowContent private constructor(
    private val variant: Int,
    private val first: Any?,
    private val flag: Boolean,
    private val second: Any?,
    private val third: Any?
) : (Composer, Int) -> Unit {

    /**
     * Variant 0 packs the slots as summary, enabled, onClick, modifier, which is not the parameter
     * order.
     */
    constructor(modifier: Modifier, summary: String, onClick: () -> Unit, enabled: Boolean) :
        this(0, summary, enabled, onClick, modifier)

    /**
     * Variant 2 puts the view model in first and showTrailingIcon in flag; state is stored in
     * third but never read by Content.
     */
    constructor(model: ChatViewModel, focusRequester: FocusRequester, showTrailingIcon: Boolean, state: MutableState<*>) :
        this(2, model, showTrailingIcon, focusRequester, state)

    /**
     * Variant 1 puts expanded in flag, and name, arguments and result in the three object slots.
     */
    constructor(name: String, arguments: String, result: String, expanded: Boolean) :
        this(1, name, expanded, arguments, result)

    /**
     * Variant 3 puts the nullable dictionary file in first and the category list in second.
     */
    constructor(showInternalSummary: Boolean, dictionaryFile: File?, categoryFiles: ArrayList<File>, locale: Locale) :
        this(3, dictionaryFile, showInternalSummary, categoryFiles, locale)

    /**
     * The changed bits pass through untouched, so recomposition skipping follows the caller's
     * value.
     */
    override fun invoke(composer: Composer, changed: Int) {
        val content: @Composable () -> Unit = { Content() }
        // composable lambdas compile to (Composer, Int) -> Unit, so the content runs with the caller's composer
        @Suppress("UNCHECKED_CAST")
        (content as (Composer, Int) -> Unit).invoke(composer, changed)
    }

    @Suppress("UNCHECKED_CAST")
    @Composable
    private fun Content() {
        when (variant) {
            // The casts mirror the packing in the variant 0 constructor.
            0 -> SecureApiKeys.ModelPickerRow(first as String, flag, second as () -> Unit, third as Modifier)
            1 -> ToolCallCard(first as String, second as String, third as String, flag)
            2 -> {
                val model = first as ChatViewModel
                val focusRequester = second as FocusRequester
                // The field reads model.inputText and writes each edit back, so the view model
                // holds the single copy of the text. Its height stays between 48 and 160 dp and it
                // shows at most 6 lines.
                TextField(
                    value = model.inputText,
                    onValueChange = { model.inputText = it },
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(min = 48.dp, max = 160.dp)
                        .focusRequester(focusRequester),
                    placeholder = SecureApiKeys.inputPlaceholder,
                    trailingIcon = if (flag) {
                        {
                            // Clearing sets inputText to an empty string, and the field then
                            // redraws empty from that state.
                            IconButton(onClick = { model.inputText = "" }) {
                                Icon(Icons.Filled.Clear, contentDescription = null)
                            }
                        }
                    } else {
                        // Passing null leaves out the trailing icon slot entirely.
                        null
                    },
                    keyboardOptions = KeyboardOptions(capitalization = KeyboardCapitalization.None),
                    maxLines = 6,
                    colors = TextFieldDefaults.colors(
                        focusedContainerColor = Color.Transparent,
                        unfocusedContainerColor = Color.Transparent,
                        disabledContainerColor = Color.Transparent,
                        focusedIndicatorColor = Color.Transparent,
                        unfocusedIndicatorColor = Color.Transparent,
                        disabledIndicatorColor = Color.Transparent
                    )
                )
            }
            else -> {
                // A null file means there is no main dictionary; this choice picks the summary
                // styling and skips the details block.
                val dictionaryFile = first as File?
                val categoryFiles = second as ArrayList<*>
                val locale = third as Locale
                Column {
                    // With a dictionary file present, the summary is dimmed to 0.38 alpha and has
                    // no bottom padding, because the details follow directly. Without one, it uses
                    // the titleSmall color and 12 dp padding.
                    if (flag) {
                        Text(
                            text = stringResource(R.string.internal_dictionary_summary),
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(bottom = if (dictionaryFile == null) 12.dp else 0.dp),
                            color = if (dictionaryFile == null) MaterialTheme.typography.titleSmall.color
                            else MaterialTheme.colorScheme.onSurface.copy(alpha = 0.38f),
                            style = MaterialTheme.typography.titleSmall
                        )
                    }
                    if (dictionaryFile != null) {
                        DictionaryDetails(dictionaryFile)
                    }
                    // The category section shows only when there are category files, with a
                    // divider separating it from the part above.
                    if (categoryFiles.isNotEmpty()) {
                        HorizontalDivider()
                        Text(
                            text = stringResource(R.string.dictionary_category_title),
                            modifier = Modifier.padding(vertical = 12.dp),
                            style = MaterialTheme.typography.titleSmall
                        )
                        categoryFiles.forEach { DictionaryDetails(it as File) }
                    }
                    // The available list is rebuilt for the locale on each recomposition, and its
                    // section is skipped when the text is empty.
                    val availableText = createDictionaryTextAnnotated(locale)
                    if (availableText.isNotEmpty()) {
                        HorizontalDivider()
                        Text(
                            text = stringResource(R.string.dictionary_available),
                            modifier = Modifier.padding(top = 12.dp, bottom = 4.dp),
                            style = MaterialTheme.typography.titleSmall
                        )
                        // Merging a 1.8 em line height into the current style spaces out the lines
                        // of the available list.
                        Text(
                            text = availableText,
                            style = LocalTextStyle.current.merge(lineHeight = 1.8.em)
                        )
                    }
                }
            }
        }
    }
}
