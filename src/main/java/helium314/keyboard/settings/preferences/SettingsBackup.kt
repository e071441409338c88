package helium314.keyboard.settings.preferences

import org.json.JSONObject
import java.io.OutputStream

/** Writes the settings backup of the app's other screens (not in this tree) as one JSON object; a merged bucket names it. */
fun settingsToJsonStream(settings: Map<String, Any?>, out: OutputStream) = out.write(JSONObject(settings).toString().toByteArray())
