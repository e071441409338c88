/*
 * Runs one of three jobs on a Runnable, chosen by kind, using generic slot fields whose meaning
 * changes per kind. Kind 0 (success) and any other kind (error) write a finished outcome into
 * dialog state, then hand editing focus back to the dialog field. Kind 1 calls the model
 * synchronously to turn a description into a system prompt, then posts either a success task or a
 * failure runnable to ime.mHandler, both carrying the same cancel handle. The first constructor
 * takes kind from the caller; the second always builds kind 1.
 */
package helium314.keyboard.latin.ai

import android.content.SharedPreferences
import android.widget.EditText
import androidx.compose.runtime.MutableState
import helium314.keyboard.latin.LatinIME
import java.io.Serializable

class AiDialogResultTask : Runnable {
    val kind: Int
    val state: MutableState<String>
    /**
     * Slot meanings by kind: second is the status state or the model name, third is the message,
     * exception or description, fourth is the done flag or preferences, fifth is the busy flag or
     * the cancel handle.
     */
    val second: Any
    val third: Serializable
    val fourth: Any
    val fifth: Any
    val ime: LatinIME
    val editText: EditText

    constructor(
        state: MutableState<String>,
        status: MutableState<String>,
        value: Serializable,
        done: MutableState<Boolean>,
        busy: MutableState<Boolean>,
        ime: LatinIME,
        editText: EditText,
        kind: Int,
    ) {
        this.kind = kind
        this.state = state
        this.second = status
        this.third = value
        this.fourth = done
        this.fifth = busy
        this.ime = ime
        this.editText = editText
    }

    /**
     * Always kind 1. editText must be an ImeEditText because run casts it back.
     */
    constructor(
        description: String,
        aiModel: String,
        preferences: SharedPreferences,
        handle: AiCancelRegistry.CancelHandle,
        ime: LatinIME,
        editText: ImeEditText,
        state: MutableState<Boolean>,
    ) {
        this.kind = 1
        this.third = description
        this.second = aiModel
        this.fourth = preferences
        this.fifth = handle
        this.ime = ime
        this.editText = editText
        // The Boolean state is stored in the String-typed field; kind 1 casts it back to
        // MutableState<Boolean> before handing it to AiFailureRunnable.
        this.state = state as MutableState<String>
    }

    @Suppress("UNCHECKED_CAST")
    override fun run() {
        when (kind) {
            0 -> {
                val status = second as MutableState<String>
                val message = third as String
                val done = fourth as MutableState<Boolean>
                val busy = fifth as MutableState<Boolean>
                // The state is cleared before the status and flags change, so the finished status
                // never appears next to stale text.
                state.value = ""
                // An empty message still shows a check mark with "Done".
                status.value = if (message.length > 0) "\u2713 " + message else "\u2713 Done"
                // Done is set before busy is cleared, so there is no moment where neither flag is
                // on.
                done.value = true
                busy.value = false
                // Edit text focus goes back to the dialog field after success and after error.
                ime.setDialogEditText(editText)
            }
            1 -> {
                val description = third as String
                val aiModel = second as String
                val preferences = fourth as SharedPreferences
                val handle = fifth as AiCancelRegistry.CancelHandle
                val handler = ime.mHandler
                val input = editText as ImeEditText
                try {
                    // This call blocks until the model answers or the handle cancels it. Success
                    // and failure are both posted to ime.mHandler with the same handle.
                    val systemPrompt = AiServiceSync.processWithModelAndInstruction(
                        description, aiModel,
                        "BELANGRIJKSTE REGEL: Je output begint ALTIJD direct met \"Je bent een...\" en eindigt met de laatste instructie. NOOIT inleidingen, afsluitingen, voorbeelden, kopjes, of scheidingslijnen toevoegen. NOOIT woorden als \"Natuurlijk\", \"Hier is\", \"Voorbeeld\", \"Prompt:\", \"---\" gebruiken.\n\nJe bent een expert in Prompt Engineering voor AI-assistenten. De gebruiker geeft jou een korte, simpele wens. Jouw taak is om deze wens te vertalen naar een uitgebreide, professionele en veilige SYSTEM prompt die een ander AI-model zal instrueren.\n\nRegels:\n- Schrijf in de gebiedende wijs (bijv: 'Je bent een...', 'Je schrijft altijd...').\n- Structureer de prompt logisch met duidelijke instructies over toon en format.\n- Geef UITSLUITEND de system prompt terug. Niets anders.\n\nSchrijf een system prompt voor een AI-model met deze beschrijving:",
                        preferences, handle
                    )
                    // On success the generated prompt, the input field and the state go to
                    // AiDialogMainThreadTask kind 2 on the handler.
                    handler.post(AiDialogMainThreadTask(handle, input, systemPrompt, state, 2))
                } catch (e: Exception) {
                    // Only Exception is caught here. Any exception from the model call is passed
                    // to AiFailureRunnable kind 1 together with the same handle.
                    handler.post(AiFailureRunnable(handle, ime, e, state as MutableState<Boolean>, 1))
                }
            }
            else -> {
                val status = second as MutableState<String>
                val error = third as Exception
                val done = fourth as MutableState<Boolean>
                val busy = fifth as MutableState<Boolean>
                // The error path clears state and ends busy just like success, but shows the
                // exception message.
                state.value = ""
                // String concatenation turns a null exception message into "Error: null".
                status.value = "Error: " + error.message
                done.value = true
                busy.value = false
                // This runs after the flags change, mirroring the success branch's order.
                ime.setDialogEditText(editText)
            }
        }
    }
}
