/*
 * Collects Ollama models from the configured base URL and OpenAI-compatible models from
 * preferences, then posts a ModelListsLoadedTask carrying both to the LatinIME's handler. The two
 * constructors take the same types in different orders and set kind 0 or 1. Only kind 0 writes the
 * Ollama list to the cache, and the two kinds pass arguments to ModelListsLoadedTask in different
 * orders. When provider is "cloud", neither kind fetches or posts anything.
 */
package helium314.keyboard.latin.ai

import android.content.SharedPreferences
import helium314.keyboard.R
import helium314.keyboard.latin.LatinIME

class FetchModelListsTask : Runnable {
    /**
     * Set to 0 by the first constructor and 1 by the second; run treats any non-zero value like 1.
     */
    val kind: Int
    val provider: String
    val preferences: SharedPreferences
    val ime: LatinIME
    val modelItems: ArrayList<ModelItem>
    val labels: Array<String>
    val indices: IntArray
    val editText: ImeEditText
    val primaryFlags: BooleanArray
    val secondaryFlags: BooleanArray
    val value: String

    /**
     * Kind 0: primaryFlags and secondaryFlags come before modelItems, unlike in the kind 1
     * constructor.
     */
    constructor(
        provider: String,
        preferences: SharedPreferences,
        ime: LatinIME,
        primaryFlags: BooleanArray,
        secondaryFlags: BooleanArray,
        modelItems: ArrayList<ModelItem>,
        labels: Array<String>,
        indices: IntArray,
        editText: ImeEditText,
        value: String,
    ) {
        this.kind = 0
        this.provider = provider
        this.preferences = preferences
        this.ime = ime
        this.primaryFlags = primaryFlags
        this.secondaryFlags = secondaryFlags
        this.modelItems = modelItems
        this.labels = labels
        this.indices = indices
        this.editText = editText
        this.value = value
    }

    constructor(
        provider: String,
        preferences: SharedPreferences,
        ime: LatinIME,
        modelItems: ArrayList<ModelItem>,
        labels: Array<String>,
        indices: IntArray,
        editText: ImeEditText,
        primaryFlags: BooleanArray,
        secondaryFlags: BooleanArray,
        value: String,
    ) {
        this.kind = 1
        this.provider = provider
        this.preferences = preferences
        this.ime = ime
        this.modelItems = modelItems
        this.labels = labels
        this.indices = indices
        this.editText = editText
        this.primaryFlags = primaryFlags
        this.secondaryFlags = secondaryFlags
        this.value = value
    }

    override fun run() {
        when (kind) {
            0 -> {
                if (provider != "cloud") {
                    val baseUrl = AiServiceSync.resolveOllamaBaseUrl(preferences)
                    val ollamaItems = ArrayList<ModelItem>()
                    try {
                        for (name in AiServiceSync.fetchOllamaModels(baseUrl)) {
                            val suffix = ime.getString(R.string.ai_model_suffix_ollama)
                            val details = AiServiceSync.fetchModelDetails(baseUrl, name)
                            // A model counts as derived only when details were fetched and name a
                            // non-blank parent, and only derived models keep their system prompt.
                            // Example: "llama3" with a blank parent becomes display name "llama3"
                            // plus the Ollama suffix, id "ollama:llama3", an empty system prompt,
                            // and not derived.
                            val isDerived = details != null && !details.parentModel.isBlank()
                            val system = if (isDerived && details != null && !details.system.isBlank()) details.system else ""
                            ollamaItems.add(ModelItem(name + suffix, "ollama:" + name, system, isDerived))
                        }
                        // The cache is written only after the whole loop finishes; an exception in
                        // any fetch skips it.
                        SecureApiKeys.writeOllamaCache(preferences, baseUrl, ollamaItems)
                    } catch (e: Exception) {
                        // Keep whatever was collected before the failure
                    }
                    // This call is outside the try, so an exception here ends run without posting
                    // anything.
                    val compatModels = SecureApiKeys.fetchOpenAiCompatModelsForPrefs(preferences)
                    // Posting to the keyboard's handler makes ModelListsLoadedTask run on that
                    // handler's thread rather than the fetching one.
                    ime.mHandler.post(
                        ModelListsLoadedTask(
                            ollamaItems as ArrayList<Any?>, compatModels, primaryFlags, secondaryFlags,
                            modelItems, labels, indices, editText, ime, value
                        )
                    )
                }
            }
            else -> {
                // Same fetch as kind 0, except that the Ollama cache is not written.
                if (provider != "cloud") {
                    val baseUrl = AiServiceSync.resolveOllamaBaseUrl(preferences)
                    val ollamaItems = ArrayList<ModelItem>()
                    try {
                        for (name in AiServiceSync.fetchOllamaModels(baseUrl)) {
                            val suffix = ime.getString(R.string.ai_model_suffix_ollama)
                            val details = AiServiceSync.fetchModelDetails(baseUrl, name)
                            val isDerived = details != null && !details.parentModel.isBlank()
                            val system = if (isDerived && details != null && !details.system.isBlank()) details.system else ""
                            ollamaItems.add(ModelItem(name + suffix, "ollama:" + name, system, isDerived))
                        }
                    } catch (e: Exception) {
                        // Keep whatever was collected before the failure
                    }
                    val compatModels = SecureApiKeys.fetchOpenAiCompatModelsForPrefs(preferences)
                    // This kind passes the same values to ModelListsLoadedTask in a
                    // different order than kind 0.
                    ime.mHandler.post(
                        ModelListsLoadedTask(
                            modelItems as ArrayList<Any?>, ollamaItems, compatModels, labels, indices,
                            editText, ime, primaryFlags, secondaryFlags, value
                        )
                    )
                }
            }
        }
    }
}
