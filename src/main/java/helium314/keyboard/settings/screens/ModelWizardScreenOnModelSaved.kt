/*
 * Handles the result of saving a model from the wizard: it reports an error, or reports success,
 * resets the form and reloads the model lists.
 */
package helium314.keyboard.settings.screens

import android.content.SharedPreferences

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

import kotlinx.coroutines.CoroutineScope

/**
 * isCreating is cleared first on both paths. When an error occurs, the form fields stay as entered
 * so the user can retry.
 */
internal fun onModelSaved(
        error: String?,
        isCreating: MutableState<Boolean>,
        isEditing: MutableState<Boolean>,
        modelName: MutableState<String>,
        statusMessage: MutableState<String>,
        statusIsError: MutableState<Boolean>,
        baseModel: MutableState<String>,
        systemPrompt: MutableState<String>,
        temperature: MutableFloatState,
        ctxIndex: MutableIntState,
        scope: CoroutineScope,
        ollamaUrl: String,
        prefs: SharedPreferences,
        isLoading: MutableState<Boolean>,
        baseModels: SnapshotStateList<String>,
        customModels: SnapshotStateList<String>
    ) {
        isCreating.value = false
        if (error != null) {
            statusMessage.value = "Error: $error"
            statusIsError.value = true
        } else {
            // The message is built before isEditing and modelName are reset, so it names the model
            // and the action the user actually performed.
            val action = if (isEditing.value) "updated" else "created"
            statusMessage.value = "Model '${modelName.value}' $action"
            statusIsError.value = false
            // Resets the form to its starting values: empty text, temperature 0.2 and ctxIndex 1.
            modelName.value = ""
            baseModel.value = ""
            systemPrompt.value = ""
            temperature.floatValue = 0.2f
            ctxIndex.intValue = 1
            isEditing.value = false
            // Runs last so the refreshed lists include the newly saved model. It shares
            // statusMessage and statusIsError, so it may overwrite the success message.
            refreshModels(scope, ollamaUrl, prefs, isLoading, baseModels, customModels, baseModel, statusMessage, statusIsError)
        }
    }
