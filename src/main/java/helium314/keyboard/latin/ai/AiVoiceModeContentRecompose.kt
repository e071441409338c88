/*
 * Holds every argument of SecureApiKeys.AiVoiceModeContent and, when invoked with a composer,
 * calls it again with the same values, so the voice-mode content can be recomposed as a Function2
 * block.
 */
package helium314.keyboard.latin.ai

import android.content.SharedPreferences
import androidx.compose.runtime.Composer
import helium314.keyboard.compat.androidx.compose.runtime.updateChangedFlags
import helium314.keyboard.latin.LatinIME

class AiVoiceModeContentRecompose(
    val ime: LatinIME,
    val prefs: SharedPreferences,
    val modeNames: Array<String?>,
    val customModes: ArrayList<*>,
    val modeIndex: Int,
    val model: String?,
    val engine: String?,
    val hasClip: Boolean,
    val clipText: String?,
    val models: ArrayList<String?>,
    val modelsLoaded: BooleanArray,
    val onPick: Function1<*, *>,
    val onSelect: Function3<*, *, *, *>?,
    val onDismiss: Function0<Unit?>?,
    @Suppress("UNUSED_PARAMETER") classId: Int
) : Function2<Composer, Int, Unit> {
    override fun invoke(composer: Composer, changed: Int) {
        // The incoming changed value is not forwarded: the flags come from updateChangedFlags
        // applied to the constant 1, and classId plays no part.
        SecureApiKeys.AiVoiceModeContent(ime, prefs, modeNames, customModes, modeIndex, model, engine, hasClip, clipText, models, modelsLoaded, onPick, onSelect, onDismiss, composer, updateChangedFlags(1))
    }
}
