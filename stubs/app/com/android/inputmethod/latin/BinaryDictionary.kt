/*
 * Stand-in for the native dictionary reader (com.android.inputmethod.latin.BinaryDictionary and its
 * JNI library), which can't be had. It reads the plainest dictionary form: one word a line,
 * "word<TAB>probability", an optional third field "offensive"; lines starting with # are comments.
 */
package com.android.inputmethod.latin

import helium314.keyboard.latin.makedict.ProbabilityInfo
import helium314.keyboard.latin.makedict.WordProperty
import java.io.File
import java.util.Locale

class BinaryDictionary(
    path: String, length: Long, useFullEditDistance: Boolean, locale: Locale, dictType: String, isUpdatable: Boolean,
) {
    /** A word and the token of the next one (0 after the last). */
    class GetNextWordPropertyResult(@JvmField val mWordProperty: WordProperty, @JvmField val mNextToken: Int)

    private var words: List<WordProperty>? = try {
        File(path).readLines().filter { it.isNotBlank() && !it.startsWith("#") }.map { line ->
            val fields = line.split('\t')
            WordProperty(fields[0], ProbabilityInfo(fields[1].trim().toInt()), false, false, fields.getOrNull(2) == "offensive")
        }.takeIf { it.isNotEmpty() }
    } catch (e: Exception) {
        null
    }

    fun isValidDictionary() = words != null

    fun getNextWordProperty(token: Int): GetNextWordPropertyResult {
        val words = words!!
        return GetNextWordPropertyResult(words[token], if (token + 1 < words.size) token + 1 else 0)
    }

    fun close() { words = null }
}
