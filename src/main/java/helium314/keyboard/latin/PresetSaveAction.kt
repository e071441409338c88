package helium314.keyboard.latin

import android.content.SharedPreferences
import androidx.compose.runtime.MutableState
import helium314.keyboard.settings.screens.CloudPreset
import helium314.keyboard.settings.screens.savePresets

/** A preset card's Save: stores the edited name, model and prompt at index and closes the editor. */
class PresetSaveAction(
    private val presets: List<CloudPreset>, private val index: Int, private val name: MutableState<String>,
    private val model: MutableState<String>, private val prompt: MutableState<String>, private val prefs: SharedPreferences,
    private val presetsState: MutableState<*>, private val expanded: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        savePresets(prefs, presetsState, presets.toMutableList().also { it[index] = CloudPreset(name.value, model.value, prompt.value) })
        expanded.value = false
    }
}
