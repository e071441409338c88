/*
 * Bundles many no-argument factories into one Function0 whose classId, fixed at construction,
 * picks which value invoke builds. The values are kotlinx serializers, Compose state holders,
 * default toolbar key order strings, a list of file-path patterns, or a navigation side effect.
 * Every call builds a fresh object, so state holders are never shared between invocations.
 */
package helium314.keyboard.latin.utils

import androidx.compose.runtime.mutableStateOf
import helium314.keyboard.latin.AppUpgradeLambda1
import helium314.keyboard.settings.SettingsDestination
import java.io.File
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.serializer

// Shared factory lambdas, the one to run is selected by classId
class SettingsFactories(private val classId: Int) : Function0<Any?> {
    override fun invoke(): Any? {
        // Unlisted ids, negative ones included, fall to the else branch and yield a state that
        // starts at true.
        return when (classId) {
            0 -> ListSerializer(String.serializer())
            // Navigates as a side effect and returns Unit rather than a value.
            1 -> run<Unit> { SettingsDestination.navigateTo("data_gathering") }
            2 -> ListSerializer(KeyInfo.serializer())
            // Returns a new empty set each time; LinkedHashSet keeps insertion order.
            3 -> LinkedHashSet<Any>()
            4 -> run<String> {
                val preferred = listOf(ToolbarKey.SETTINGS, ToolbarKey.VOICE, ToolbarKey.CLIPBOARD, ToolbarKey.UNDO, ToolbarKey.REDO, ToolbarKey.SELECT_WORD, ToolbarKey.COPY, ToolbarKey.PASTE, ToolbarKey.LEFT, ToolbarKey.RIGHT)
                // Keys in preferred come first in their listed order, then every other entry in
                // declaration order except CLOSE_HISTORY, all joined with "|", so each key appears
                // at most once.
                val leftOvers = ToolbarKey.entries.filter { it !in preferred && it != ToolbarKey.CLOSE_HISTORY }
                "${preferred.joinToString("|", transform = AppUpgradeLambda1(20))}|${leftOvers.joinToString("|", transform = AppUpgradeLambda1(21))}"
            }
            5 -> run<String> {
                val preferred = listOf(ToolbarKey.CLEAR_CLIPBOARD, ToolbarKey.UP, ToolbarKey.DOWN, ToolbarKey.LEFT, ToolbarKey.RIGHT, ToolbarKey.UNDO, ToolbarKey.CUT, ToolbarKey.COPY, ToolbarKey.PASTE, ToolbarKey.SELECT_WORD, ToolbarKey.CLOSE_HISTORY)
                // Here CLOSE_HISTORY sits in preferred, so no extra exclusion is needed; if every
                // entry were preferred, the string would end with a bare "|".
                val leftOvers = ToolbarKey.entries.filter { it !in preferred }
                "${preferred.joinToString("|", transform = AppUpgradeLambda1(18))}|${leftOvers.joinToString("|", transform = AppUpgradeLambda1(19))}"
            }
            6 -> mutableStateOf<Any?>(null)
            7 -> mutableStateOf(false)
            8 -> mutableStateOf(false)
            9 -> mutableStateOf<Any?>(null)
            // Returns a plain Boolean, not a state holder like the neighbouring cases.
            10 -> true
            11 -> mutableStateOf<Any?>(null)
            12 -> mutableStateOf(false)
            13 -> mutableStateOf(false)
            14 -> mutableStateOf(false)
            15 -> mutableStateOf(false)
            16 -> mutableStateOf(false)
            17 -> run<List<Regex>> {
                // Building the patterns with the platform separator keeps their directory parts
                // matching native paths.
                val separator = File.separator
                listOf(
                    Regex("blacklists${separator}.*\\.txt"),
                    Regex("layouts${separator}.*custom.+\\..{0,4}"),
                    Regex("dicts${separator}.*${separator}.*user\\.dict"),
                    Regex("UserHistoryDictionary.*${separator}UserHistoryDictionary.*\\.(body|header)"),
                    Regex("custom_background_image.*"),
                    Regex("custom_font"),
                    Regex("custom_emoji_font"),
                    Regex("clipboard/.*")
                )
            }
            18 -> mutableStateOf(false)
            19 -> mutableStateOf<Any?>(null)
            20 -> mutableStateOf(false)
            21 -> mutableStateOf(false)
            22 -> mutableStateOf(false)
            23 -> mutableStateOf(false)
            24 -> mutableStateOf<Any?>(null)
            25 -> mutableStateOf(false)
            26 -> mutableStateOf(false)
            27 -> mutableStateOf(false)
            28 -> mutableStateOf(false)
            else -> mutableStateOf(true)
        }
    }
}
