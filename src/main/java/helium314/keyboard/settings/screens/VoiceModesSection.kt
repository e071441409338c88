/*
 * Builds the voice-mode settings: editors for the built-in prompts and for a JSON-backed list of
 * custom modes, plus helpers that add, edit and remove custom entries. One MutableState holds the
 * custom modes as a JSON string. storeModes mirrors it to ai_voice_custom_modes on every change.
 * The composable re-parses that string on each recomposition, so any write to the state redraws
 * the list. Custom modes are numbered after BUILTIN_VOICE_MODES in ai_voice_mode, so a delete must
 * shift the saved selection.
 */
package helium314.keyboard.settings.screens

import android.content.SharedPreferences
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.res.stringArrayResource
import androidx.compose.ui.text.font.FontWeight
import androidx.core.content.edit
import helium314.keyboard.R
import org.json.JSONArray
import org.json.JSONObject

/** Number of built-in voice modes; custom modes follow them in ai_voice_mode's numbering. */
const val BUILTIN_VOICE_MODES = 3

/** Custom voice modes, stored under ai_voice_custom_modes as a JSON list of {name, prompt}; one entry per item. */
private fun modeItems(json: String): List<String> = JSONArray(json.ifBlank { "[]" }).let { a -> (0 until a.length()).map { a.getJSONObject(it).toString() } }

/**
 * Re-parses each item string so the stored value is a single JSON array of objects. An item that
 * is not a JSON object throws here before the state or prefs change.
 */
private fun storeModes(prefs: SharedPreferences, customModes: MutableState<String>, items: List<String>) {
    customModes.value = JSONArray(items.map { JSONObject(it) }).toString()
    prefs.edit { putString("ai_voice_custom_modes", customModes.value) }
}

/** Removes custom mode [index]; the selected mode (ai_voice_mode) keeps pointing at the same entry. */
fun deleteVoicePrompt(items: List<String>, index: Int, prefs: SharedPreferences, builtinModes: Int, customModes: MutableState<String>) {
    // filterIndexed leaves the list unchanged when index is out of range, where removeAt would
    // throw.
    storeModes(prefs, customModes, items.filterIndexed { i, _ -> i != index })
    val current = prefs.getInt("ai_voice_mode", 0)
    // With 3 built-in modes and index 0, a saved mode of 3 resets to 0 and 5 becomes 4. Modes
    // below 3 are untouched.
    if (current == builtinModes + index) prefs.edit { putInt("ai_voice_mode", 0) }
    else if (current > builtinModes + index) prefs.edit { putInt("ai_voice_mode", current - 1) }
}

/**
 * Replaces only entry index with a fresh {name, prompt} object, trimming the name but not the
 * prompt, then collapses the editor. An index outside the list rewrites the same list and still
 * collapses it.
 */
fun saveVoicePrompt(
    items: List<String>, index: Int, name: MutableState<String>, prompt: MutableState<String>, prefs: SharedPreferences,
    customModes: MutableState<String>, expanded: MutableState<Boolean>,
) {
    storeModes(prefs, customModes, items.mapIndexed { i, item ->
        if (i == index) JSONObject().put("name", name.value.trim()).put("prompt", prompt.value).toString() else item
    })
    expanded.value = false
}

/** The built-in voice modes' prompts (ai_voice_prompt_<i>, Save / Reset); the custom voice modes: one VoicePromptEditor each, and Add mode. */
@Composable
fun VoiceModesSection(prefs: SharedPreferences) {
    val names = stringArrayResource(R.array.voice_mode_names)
    val defaults = stringArrayResource(R.array.voice_mode_prompts)
    val keys = Array(BUILTIN_VOICE_MODES) { "ai_voice_prompt_$it" }
    Text("Voice modes", color = BrandTeal, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleSmall)
    // Each built-in prompt starts from its stored value, falling back to the resource default at
    // the same position, so voice_mode_prompts needs at least BUILTIN_VOICE_MODES entries.
    for (i in keys.indices) AISettingsExpandableSection(remember { mutableStateOf(prefs.getString(keys[i], null) ?: defaults[i]) },
        remember { mutableStateOf(false) }, names, i, BrandTeal, true, keys, prefs)
    val modes = remember { mutableStateOf(prefs.getString("ai_voice_custom_modes", "[]").orEmpty()) }
    // A blank stored string parses as an empty list.
    val items = modeItems(modes.value)
    Text("Custom voice modes", color = BrandTeal, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleSmall)
    items.forEachIndexed { index, item ->
        key(index, item) {
            val o = JSONObject(item)
            val name = remember { mutableStateOf(o.optString("name")) }
            val prompt = remember { mutableStateOf(o.optString("prompt")) }
            // A newly added entry has a blank name, so it opens already expanded.
            val expanded = remember { mutableStateOf(name.value.isBlank()) }
            VoicePromptEditor(name, prompt, expanded, BrandTeal, index, items, prefs, BUILTIN_VOICE_MODES, modes)
        }
    }
    // Appends an empty entry. Writing modes triggers recomposition, which shows the entry
    // expanded.
    OutlinedButton(onClick = { storeModes(prefs, modes, items + JSONObject().put("name", "").put("prompt", "").toString()) },
        colors = brandOutlinedButtonColors()) { Text("Add mode") }
}

/** Stores the custom voice modes given as (name, prompt) pairs. */
fun saveCustomModes(prefs: SharedPreferences, state: MutableState<List<Pair<String, String>>>, list: List<Pair<String, String>>) {
    // The state is set before the prefs write. The pairs are stored in list order as {name,
    // prompt} objects.
    state.value = list
    prefs.edit { putString("ai_voice_custom_modes", JSONArray(list.map { JSONObject().put("name", it.first).put("prompt", it.second) }).toString()) }
}
