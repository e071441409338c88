/*
 * Keeps four arguments so that AiPromptSection can be composed again with the same values. invoke
 * casts the composer argument to ComposerImpl and passes the stored values to it unchanged.
 */
package helium314.keyboard.latin.ai

import androidx.compose.runtime.AnchoredGroupPath
import androidx.compose.runtime.ComposerImpl

class AiPromptSectionRecompose : Function2<Any?, Any?, Unit> {
    val backgroundImageActive: Boolean
    val backgroundRemoteActive: Boolean
    val backgroundRemoteError: Function0<Unit>
    val onBackgroundRemote: Function0<Unit>

    /**
     * The flags argument is accepted but not stored, so it has no effect on what invoke passes.
     */
    constructor(backgroundImageActive: Boolean, backgroundRemoteActive: Boolean, backgroundRemoteError: Function0<Unit>, onBackgroundRemote: Function0<Unit>, flags: Int) {
        this.backgroundImageActive = backgroundImageActive
        this.backgroundRemoteActive = backgroundRemoteActive
        this.backgroundRemoteError = backgroundRemoteError
        this.onBackgroundRemote = onBackgroundRemote
    }

    /**
     * The composer argument must be a ComposerImpl, or the cast throws ClassCastException.
     */
    override fun invoke(composer: Any?, changed: Any?) {
        // The changed argument is ignored and a fixed flag value is passed instead.
        SecureApiKeys.AiPromptSection(backgroundImageActive, backgroundRemoteActive, backgroundRemoteError, onBackgroundRemote,
            composer as ComposerImpl, AnchoredGroupPath.updateChangedFlags(3073))
    }
}
