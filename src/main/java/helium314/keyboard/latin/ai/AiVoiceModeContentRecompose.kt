package helium314.keyboard.latin.ai

import android.content.SharedPreferences
import androidx.compose.runtime.Composer
import helium314.keyboard.compat.androidx.compose.runtime.updateChangedFlags
import helium314.keyboard.latin.LatinIME

/**
 * Holds every argument that AiVoiceModeContent needs, so the same content can be composed again
 * with the same values. classId is accepted but not stored.
 */
class AiVoiceModeContentRecompose(
    val ime: LatinIME,
    val prefs: SharedPreferences,
    val fgResults: Array<String?>,
    val fgImages: ArrayList<*>,
    val fgLabelId: Int,
    val launchText: String?,
    val prompt: String?,
    val hasMedia: Boolean,
    val modelPref: String?,
    val modelLabels: ArrayList<String?>,
    val paidLogged: BooleanArray,
    val showUpgradeDialog: Function1<*, *>,
    val closeStatus: Function3<*, *, *, *>?,
    val dismiss: Function0<Unit?>?,
    @Suppress("UNUSED_PARAMETER") classId: Int
) : Function2<Composer, Int, Unit> {
    override fun invoke(composer: Composer, changed: Int) {
        SecureApiKeys.AiVoiceModeContent(ime, prefs, fgResults, fgImages, fgLabelId, launchText, prompt, hasMedia, modelPref, modelLabels, paidLogged, showUpgradeDialog, closeStatus, dismiss, composer, updateChangedFlags(1))
    }
}
