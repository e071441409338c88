/*
 * Builds the swipe word list for one language by copying the bundled French or US English
 * dictionary asset into a temporary cache file, opening it as a BinaryDictionary and walking all
 * its words. NativeSwipe submits it to its executor and caches the result per locale, and any
 * exception becomes that future's ExecutionException. The dictionary and the temporary file are
 * released in finally blocks whether or not loading succeeds.
 */
package helium314.keyboard.latin.gesture

import android.content.Context
import com.android.inputmethod.latin.BinaryDictionary
import java.io.File
import java.io.FileOutputStream
import java.util.Locale
import java.util.concurrent.Callable

internal class DictionaryLoader(private val context: Context, private val language: String) : Callable<List<SwipeWord>> {
    override fun call(): List<SwipeWord> {
        val applicationContext = context.applicationContext
        // Any language other than fr falls back to the US English asset.
        val assetPath = "dicts/" + if (language == "fr") "main_fr.dict" else "main_en-US.dict"
        val file = File.createTempFile("keyboard-lexicon", ".dict", applicationContext.cacheDir)
        try {
            applicationContext.assets.open(assetPath).use { inputStream -> FileOutputStream(file).use { outputStream -> inputStream.copyTo(outputStream) } }
            val dictionary = BinaryDictionary(file.absolutePath, file.length(), false, Locale.forLanguageTag(language), "main", false)
            try {
                // An invalid dictionary throws IllegalStateException, so the load fails and
                // NativeSwipe drops the cached entry.
                check(dictionary.isValidDictionary())
                val words = ArrayList<SwipeWord>()
                var token = 0
                do {
                    val next = dictionary.getNextWordProperty(token)
                    val property = next.mWordProperty
                    val probability = property.mProbabilityInfo
                    // Skips non-words, sentence-start markers, words outside 2–40 characters and
                    // those with probability 2 or less.
                    if (!property.mIsNotAWord && !property.mIsBeginningOfSentence && property.mWord.length in 2..40 && probability.mProbability > 2) {
                        val spelling = SwipeDecoder.spelling(property.mWord)
                        // The 2–64 limit on the spelling keeps NativeSwipe's anchors array in
                        // bounds and guarantees at least two letters.
                        if (spelling.length in 2..64) words.add(SwipeWord(property.mWord, spelling, probability.mProbability, property.mIsPossiblyOffensive))
                    }
                    token = next.mNextToken
                } while (token != 0)
                return words
            } finally {
                dictionary.close()
            }
        } finally {
            file.delete()
        }
    }
}
