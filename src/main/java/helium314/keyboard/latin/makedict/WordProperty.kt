package helium314.keyboard.latin.makedict

class ProbabilityInfo(@JvmField val mProbability: Int)

/** One word of a dictionary with its probability and flags. */
class WordProperty(
    @JvmField val mWord: String,
    @JvmField val mProbabilityInfo: ProbabilityInfo,
    @JvmField val mIsNotAWord: Boolean,
    @JvmField val mIsBeginningOfSentence: Boolean,
    @JvmField val mIsPossiblyOffensive: Boolean,
)
