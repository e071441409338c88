/*
 * Matches a swipe gesture to dictionary words: it measures point distance, reduces words to plain
 * a–z spellings and scores a spelling against per-point key scores with a dynamic-programming
 * alignment. The aligned comparator reruns that alignment for both sides on every comparison, so
 * each compare costs two full alignments.
 */
package helium314.keyboard.latin.gesture

import java.text.Normalizer
import java.util.Locale
import kotlin.math.hypot
import kotlin.math.max

internal object SwipeDecoder {

    // ── Distance ──────────────────────────────────────────────────────────────

    fun distance(a: SwipePoint, b: SwipePoint): Float = hypot(a.x - b.x, a.y - b.y)

    // ── Spelling ──────────────────────────────────────────────────────────────

    val marks = Regex("\\p{M}+")

    /**
     * NFD splits accented letters into a base letter plus marks that the regex strips, and
     * ligatures expand, so "Cœur-d'é" becomes "coeurde". Anything left outside a–z, such as a
     * digit or a non-Latin letter, empties the whole result.
     */
    fun spelling(token: String): String {
        val normalized = Normalizer.normalize(token.lowercase(Locale.ROOT), Normalizer.Form.NFD)
            .replace(marks, "")
            .replace("œ", "oe")
            .replace("æ", "ae")
            .replace("'", "")
            .replace("’", "")
            .replace("-", "")
        return if (normalized.all { it in 'a'..'z' }) normalized else ""
    }

    // ── Scoring ───────────────────────────────────────────────────────────────

    data class Match(val word: SwipeWord, val score: Float)

    class ScoreComparator : Comparator<Match> {
        override fun compare(a: Match, b: Match): Int = a.score.compareTo(b.score)
    }

    // orders matches by descending combined score (alignment per stroke point plus match score)
    class AlignedScoreComparator(
        private val rows: Array<FloatArray>,
        private val isFinal: Boolean,
        private val stroke: ArrayList<SwipePoint>
    ) : Comparator<Match> {
        /**
         * Dividing by stroke size puts long and short gestures on a per-point scale. Comparing b
         * to a sorts higher totals first, and until the stroke is final only the best prefix
         * alignment counts.
         */
        override fun compare(a: Match, b: Match): Int {
            val bs  = align(b.word.keys, rows, !isFinal) / stroke.size + b.score
            val as_ = align(a.word.keys, rows, !isFinal) / stroke.size + a.score
            return bs.compareTo(as_)
        }
    }

    // ── Align ─────────────────────────────────────────────────────────────────

    // Scores how well the letters of [a] align with the per-row key scores in [b];
    // with [prefix] the best alignment of any prefix of [a] counts, penalised per missing letter
    private fun align(a: String, b: Array<FloatArray>, prefix: Boolean): Float {
        // Rows of b are stroke points and columns are letters, so a must hold only a–z. m holds
        // the previous letter's row, n the one before it and r the current one. Each cell takes
        // the best of advancing both, skipping a letter, staying on a letter across points, or a
        // swap of two letters.
        val width = 0.4f; val skip = 2.6f; val smooth = 0.55f; val transpose = 3f
        var n = FloatArray(b.size); var m = FloatArray(b.size); var r = FloatArray(b.size); var t: FloatArray
        var d = Float.NEGATIVE_INFINITY
        a.forEachIndexed { cx, char ->
            val col = char - 'a'
            b.indices.forEach { ix ->
                var s = b[ix][col]
                if (ix != 0 || cx != 0) {
                    if (ix == 0) s = max(s - cx * skip, m[0] - skip)
                    else if (cx == 0) s = max(s - ix * smooth, r[ix - 1] - smooth)
                    else {
                        val d1 = if (ix == 1) (cx - 1) * -skip else if (cx != 1) n[ix - 2] else (ix - 1) * -smooth
                        // two adjacent letters matched in swapped order
                        val d2 = d1 + b[ix - 1][col] + b[ix][a[cx - 1] - 'a'] - transpose
                        s = max(m[ix - 1] + s, max(m[ix] - skip, max(r[ix - 1] - smooth, d2)))
                    }
                }
                r[ix] = s
            }
            // Keeps the best end-of-stroke score, less width per letter not yet reached: with five
            // letters, after the third the penalty is (5-2-1)·0.4 = 0.8.
            d = max(d, r.last() - (a.length - cx - 1) * width)
            t = n; n = m; m = r; r = t
        }
        return if (prefix) d else m.last()
    }
}
