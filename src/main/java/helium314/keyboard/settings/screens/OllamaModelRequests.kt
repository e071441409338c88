/*
 * Talks to an Ollama server over HttpURLConnection in two ways: it pulls a model while streaming
 * its progress into Compose state, and it creates a custom model from a base model with chosen
 * parameters. The network calls block, so they run on whatever dispatcher the caller supplies, and
 * only the final callback is moved to Main. Each function turns any failure into a message string,
 * always disconnects, and then passes that message (null on success) along with the UI state to a
 * finishing callback. A successful call also clears AiServiceSync.customModelCache.
 */
package helium314.keyboard.settings.screens

import helium314.keyboard.latin.ai.AiServiceSync

import java.net.HttpURLConnection
import java.net.URL

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Posts a pull request for modelName and updates pullProgress and pullStatus from the streamed
 * reply; most other parameters are only forwarded to onPullFinished.
 */
suspend fun startPull(ollamaUrl: String, modelName: String, pullProgress: androidx.compose.runtime.MutableFloatState, pullStatus: androidx.compose.runtime.MutableState<String>, isPulling: androidx.compose.runtime.MutableState<Boolean>, statusMessage: androidx.compose.runtime.MutableState<String>, statusIsError: androidx.compose.runtime.MutableState<Boolean>, pullModelCustomName: androidx.compose.runtime.MutableState<String>, scope: kotlinx.coroutines.CoroutineScope, prefs: android.content.SharedPreferences, isLoading: androidx.compose.runtime.MutableState<Boolean>, baseModels: androidx.compose.runtime.snapshots.SnapshotStateList<String>, customModels: androidx.compose.runtime.snapshots.SnapshotStateList<String>, baseModel: androidx.compose.runtime.MutableState<String>, pullErrorDialog: androidx.compose.runtime.MutableState<String?>) {
    val pullUrl = URL("$ollamaUrl/api/pull")
    val conn = pullUrl.openConnection() as HttpURLConnection
    conn.requestMethod = "POST"
    conn.setRequestProperty("Content-Type", "application/json")
    conn.doOutput = true
    conn.connectTimeout = 10000
    // The ten-minute read timeout limits the wait between reads, not the whole download, so a long
    // pull that keeps sending progress lines is not cut off.
    conn.readTimeout = 600000
    var pullError: String? = null
    try {
        val requestBody = org.json.JSONObject()
        requestBody.put("name", modelName)
        requestBody.put("stream", true)
        // Writing the body sends the request; the responseCode read below then blocks until the
        // server answers.
        conn.outputStream.use { it.write(requestBody.toString().toByteArray()) }
        if (conn.responseCode == 200) {
            // the response is streamed as one JSON object per line
            conn.inputStream.bufferedReader().use { reader ->
                var line: String?
                while (true) {
                    line = reader.readLine()
                    if (line == null) break
                    if (line.isBlank()) continue
                    // A line that is not valid JSON throws here, and the outer catch reports its
                    // message as the pull error.
                    val obj = org.json.JSONObject(line)
                    val error = obj.optString("error", "")
                    // An error object stops reading the stream, so the cache below is not cleared.
                    if (error.isNotBlank()) { pullError = error; break }
                    val status = obj.optString("status", "")
                    val completed = obj.optLong("completed", 0)
                    val total = obj.optLong("total", 0)
                    // The fraction is set only when total is positive, which avoids a division by
                    // zero on status-only lines; for example, completed 250 of total 1000 gives
                    // 0.25, and lines without a total keep the last fraction.
                    if (total > 0) pullProgress.floatValue = completed.toFloat() / total
                    pullStatus.value = status
                }
            }
            // The cache is cleared only when the stream ended without an error object.
            if (pullError == null) AiServiceSync.customModelCache.clear()
        } else {
            // When the server sends no error body, the message falls back to the HTTP status code.
            val errorBody = conn.errorStream?.bufferedReader()?.readText()
            // prefer the "error" field of a JSON error body, otherwise use the raw body
            pullError = if (errorBody == null) "HTTP ${conn.responseCode}"
            else try { org.json.JSONObject(errorBody).optString("error", "").ifBlank { errorBody } } catch (e: Exception) { errorBody }
        }
    } catch (e: Exception) { pullError = e.message ?: "Unknown error" }
    finally { conn.disconnect() }
    // Every outcome reaches onPullFinished on the main thread, because failures are captured in
    // pullError instead of thrown.
    withContext(Dispatchers.Main) {
        onPullFinished(pullError, modelName, isPulling, pullStatus, statusMessage, statusIsError, pullModelCustomName, scope, ollamaUrl, prefs, isLoading, baseModels, customModels, baseModel, pullErrorDialog)
    }
}

/**
 * Reads the form's current values, posts a create request that derives modelName from baseModel,
 * and forwards the outcome and state to onModelSaved.
 */
suspend fun createCustomModel(ollamaUrl: String, newModelName: androidx.compose.runtime.MutableState<String>, baseModel: androidx.compose.runtime.MutableState<String>, systemPrompt: androidx.compose.runtime.MutableState<String>, temperatureState: androidx.compose.runtime.MutableFloatState, contextIndex: androidx.compose.runtime.MutableIntState, isSaving: androidx.compose.runtime.MutableState<Boolean>, isEditing: androidx.compose.runtime.MutableState<Boolean>, statusMessage: androidx.compose.runtime.MutableState<String>, statusIsError: androidx.compose.runtime.MutableState<Boolean>, scope: kotlinx.coroutines.CoroutineScope, prefs: android.content.SharedPreferences, isLoading: androidx.compose.runtime.MutableState<Boolean>, baseModels: androidx.compose.runtime.snapshots.SnapshotStateList<String>, customModels: androidx.compose.runtime.snapshots.SnapshotStateList<String>) {
    // The values are captured once before the request, so edits made while it runs do not change
    // what is sent.
    val modelName = newModelName.value
    val baseModelVal = baseModel.value
    val system = systemPrompt.value
    val temperature = temperatureState.floatValue
    // contextIndex must be a valid index into contextSteps; otherwise this throws before the
    // request, and onModelSaved is never called.
    val numCtx = contextSteps[contextIndex.intValue].toInt()
    val createUrl = URL("$ollamaUrl/api/create")
    val conn = createUrl.openConnection() as HttpURLConnection
    conn.requestMethod = "POST"
    conn.setRequestProperty("Content-Type", "application/json")
    conn.doOutput = true
    conn.connectTimeout = 10000
    conn.readTimeout = 120000
    var createError: String? = null
    try {
        val reqBody = org.json.JSONObject()
        reqBody.put("model", modelName)
        reqBody.put("from", baseModelVal)
        // A blank system prompt is left out of the request entirely.
        if (system.isNotBlank()) reqBody.put("system", system)
        // Temperature and num_ctx come from the form, while top_p, repeat_penalty and num_gpu are
        // the same fixed values on every create request.
        val options = org.json.JSONObject()
        options.put("temperature", temperature)
        options.put("num_ctx", numCtx)
        options.put("top_p", 0.9)
        options.put("repeat_penalty", 1.1)
        options.put("num_gpu", 99)
        reqBody.put("parameters", options)
        conn.outputStream.use { it.write(reqBody.toString().toByteArray()) }
        // Unlike startPull, a non-200 reply keeps the raw error body without parsing any JSON
        // "error" field.
        if (conn.responseCode != 200) createError = conn.errorStream?.bufferedReader()?.readText() ?: "HTTP ${conn.responseCode}"
        else { AiServiceSync.readBounded(conn.inputStream); AiServiceSync.customModelCache.clear() }
    } catch (e: Exception) { createError = e.message ?: "Unknown error" }
    finally { conn.disconnect() }
    // As in startPull, onModelSaved runs on Main for every outcome because errors are captured
    // rather than thrown.
    withContext(Dispatchers.Main) {
        onModelSaved(createError, isSaving, isEditing, newModelName, statusMessage, statusIsError, baseModel, systemPrompt, temperatureState, contextIndex, scope, ollamaUrl, prefs, isLoading, baseModels, customModels)
    }
}
