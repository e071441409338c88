package helium314.keyboard.settings.screens

import android.content.SharedPreferences
import androidx.compose.runtime.MutableState
import helium314.keyboard.latin.ai.ModelItem
import org.json.JSONArray
import org.json.JSONObject

/** Stores the cloud model presets (read back by SecureApiKeys.loadCloudPresets) and shows the new list. */
@Suppress("UNCHECKED_CAST")
fun savePresets(prefs: SharedPreferences, state: MutableState<*>, presets: List<Any?>) {
    (state as MutableState<Any?>).value = presets
    prefs.edit().putString("ai_cloud_presets", JSONArray(presets.map {
        JSONObject().put("name", (it as ModelItem).displayName).put("value", it.modelValue)
    }).toString()).apply()
}
