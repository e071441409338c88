package helium314.keyboard.settings.screens

import android.content.SharedPreferences
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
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
    val array = try { JSONArray(prefs.getString("ai_cloud_presets", "[]")) } catch (e: Exception) { JSONArray() }
    return (0 until array.length()).map { array.getJSONObject(it).run { CloudPreset(optString("name"), optString("model"), optString("prompt")) } }
}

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
    val presets = remember { mutableStateOf(loadPresets(prefs)) }
    Column(Modifier.fillMaxWidth().padding(vertical = 8.dp)) {
        Text("Model presets", Modifier.padding(horizontal = 16.dp), color = color, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleSmall)
        presets.value.forEachIndexed { index, preset -> key(index, preset) { PresetCard(prefs, color, models, presets, index) } }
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
        Row(Modifier.fillMaxWidth().clickable { expanded.value = !expanded.value }, horizontalArrangement = Arrangement.SpaceBetween) {
            Column(Modifier.weight(1f)) {
                Text(preset.name.ifBlank { "Unnamed preset" }, color = color, fontWeight = FontWeight.Bold)
                Text(models.firstOrNull { it.second == preset.model }?.first ?: preset.model, style = MaterialTheme.typography.bodySmall)
            }
            Text(if (expanded.value) "▲" else "▼", color = color)
        }
        if (expanded.value) {
            OutlinedTextField(name.value, { name.value = it }, Modifier.fillMaxWidth(), label = { Text("Preset name") }, singleLine = true)
            OutlinedButton(onClick = { showPicker.value = true }, Modifier.fillMaxWidth(), colors = brandOutlinedButtonColors()) {
                Text("Model: " + (models.firstOrNull { it.second == model.value }?.first ?: model.value))
            }
            OutlinedTextField(prompt.value, { prompt.value = it }, Modifier.fillMaxWidth(), label = { Text("Preset prompt") }, minLines = 3)
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedButton(onClick = { savePresets(prefs, presets, presets.value.filterIndexed { i, _ -> i != index }) }) {
                    Text("Delete", color = MaterialTheme.colorScheme.error)
                }
                Button(onClick = {
                    savePresets(prefs, presets, presets.value.mapIndexed { i, p -> if (i == index) CloudPreset(name.value.trim(), model.value, prompt.value) else p })
                    expanded.value = false
                }, colors = brandButtonColors()) { Text("Save preset") }
            }
        }
    }
    if (showPicker.value) ListPickerDialog(
        onDismissRequest = { showPicker.value = false }, items = models, onItemSelected = { model.value = it.second },
        title = { Text("Preset model") }, selectedItem = models.firstOrNull { it.second == model.value }, getItemName = { it.first },
    )
}
