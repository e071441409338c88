/*
 * Keeps a list of cloud presets in SharedPreferences as one JSON array string and edits it in a
 * settings section. loadPresets reads the array into CloudPreset values. savePresets writes a new
 * list to the shared Compose state and then back to the same key. ModelPresetsSection holds that
 * state and draws one PresetCard per index, plus a button that appends a blank preset; each card
 * seeds its own edit fields from the preset at its index.
 */
package helium314.keyboard.settings.screens

import android.content.SharedPreferences
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.currentComposer
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.core.content.edit
import helium314.keyboard.settings.dialogs.ListPickerDialog
import org.json.JSONArray
import org.json.JSONObject

/** A cloud preset: a named model with its own prompt, offered in the pickers. */
data class CloudPreset(val name: String, val model: String, val prompt: String)

/** The presets stored under ai_cloud_presets: a JSON list of {name, model, prompt}. */
fun loadPresets(prefs: SharedPreferences): List<CloudPreset> {
    /**
     * Any parse failure, including a stored value that is not a JSON array, falls back to an empty
     * list instead of throwing.
     */
    val array = try { JSONArray(prefs.getString("ai_cloud_presets", "[]")) } catch (e: Exception) { JSONArray() }
    /**
     * optString gives an empty string for a missing key, so {"name":"A"} becomes CloudPreset("A",
     * "", "").
     */
    return (0 until array.length()).map { array.getJSONObject(it).run { CloudPreset(optString("name"), optString("model"), optString("prompt")) } }
}

/**
 * Sets the state first so the UI updates at once; the write through edit is applied
 * asynchronously.
 */
@Suppress("UNCHECKED_CAST")
fun savePresets(prefs: SharedPreferences, state: MutableState<*>, list: List<*>) {
    (state as MutableState<List<*>>).value = list
    val array = JSONArray()
    for (p in list as List<CloudPreset>) array.put(JSONObject().put("name", p.name).put("model", p.model).put("prompt", p.prompt))
    prefs.edit { putString("ai_cloud_presets", array.toString()) }
}

/** The presets: one card each (tap to edit: name, model, prompt; Save, Delete), and Add preset. */
@Composable
fun ModelPresetsSection(prefs: SharedPreferences, color: Color, models: List<Pair<String, String>>) {
    // Loaded once and remembered, so later writes to the preference from elsewhere are not reread
    // here.
    val presets = remember { mutableStateOf(loadPresets(prefs)) }
    Column(Modifier.fillMaxWidth().padding(vertical = 8.dp)) {
        Text("Model presets", Modifier.padding(horizontal = 16.dp), color = color, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleSmall)
        // Keyed by index and preset value, so a saved change gives the card a fresh group and
        // reseeds its remembered fields.
        presets.value.forEachIndexed { index, preset -> key(index, preset) { PresetCard(prefs, color, models, presets, index) } }
        // A new preset takes the id of the first model, or an empty string when there are none,
        // and its blank name makes its card start expanded.
        OutlinedButton(onClick = { savePresets(prefs, presets, presets.value + CloudPreset("", models.firstOrNull()?.second.orEmpty(), "")) },
            Modifier.padding(horizontal = 16.dp), colors = brandOutlinedButtonColors()) { Text("Add preset") }
    }
}

@Composable
private fun PresetCard(prefs: SharedPreferences, color: Color, models: List<Pair<String, String>>, presets: MutableState<List<CloudPreset>>, index: Int) {
    val preset = presets.value[index]
    val expanded = remember { mutableStateOf(preset.name.isBlank()) }
    val name = remember { mutableStateOf(preset.name) }
    val model = remember { mutableStateOf(preset.model) }
    val prompt = remember { mutableStateOf(preset.prompt) }
    val showPicker = remember { mutableStateOf(false) }
    BrandCard(null) {
        PresetCardContent(color.value.toLong(), name, models, prompt, expanded, presets.value, index, model,
            showPicker, prefs, presets)(currentComposer, 0)
    }
    // Choosing an item stores only its second element in the card's local model state; the first
    // elements are the names shown in the list.
    if (showPicker.value) ListPickerDialog(
        onDismissRequest = { showPicker.value = false }, items = models, onItemSelected = { model.value = it.second },
        title = { Text("Preset model") }, selectedItem = models.firstOrNull { it.second == model.value }, getItemName = { it.first },
    )
}

internal val presetNameLabel: @Composable () -> Unit = { Text("Preset name") }
internal val presetPromptLabel: @Composable () -> Unit = { Text("Preset prompt") }
internal val presetDeleteLabel: @Composable RowScope.() -> Unit = { Text("Delete") }
internal val presetSaveLabel: @Composable RowScope.() -> Unit = { Text("Save preset") }
