package helium314.keyboard.keyboard.internal

/** One popup symbol of a key: a single character is sent as its code, longer text as text output. */
class PopupKeySpec(@JvmField val mLabel: String) {
    @JvmField val mCode: Int = if (mLabel.codePointCount(0, mLabel.length) == 1) mLabel.codePointAt(0) else CODE_OUTPUT_TEXT
    @JvmField val mOutputText: String? = if (mCode == CODE_OUTPUT_TEXT) mLabel else null

    companion object {
        const val CODE_OUTPUT_TEXT = -902
    }
}
