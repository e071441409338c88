/*
 * Decodes a single-pointer swipe over the keyboard into up to 12 candidate words from English or
 * French word lists. Each locale's word list is loaded once on a background thread and cached as a
 * future in a shared map guarded by the companion's lock; suggest starts missing loads and then
 * either waits on those futures or skips waiting. Coordinates are scaled to key widths and the
 * path is thinned. Each word is then scored against points along the polyline through its letter
 * keys, and the best 48 are reranked by an in-order alignment of path points to letters.
 */
package helium314.keyboard.latin.gesture

import android.content.Context
import helium314.keyboard.compat.androidx.activity.FullyDrawnReporter
import helium314.keyboard.keyboard.Keyboard
import helium314.keyboard.latin.utils.JniUtils
import helium314.keyboard.latin.utils.Log
import java.util.PriorityQueue
import java.util.concurrent.ExecutionException
import java.util.concurrent.Executors
import java.util.concurrent.Future
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow

class NativeSwipe {
    companion object {
        /**
         * Keyed by locale and read or written only inside synchronized(this); an entry whose load
         * failed is removed so that a later call retries it.
         */
        private val dictionaries =
            mutableMapOf<String, Future<List<SwipeWord>>>()
        /**
         * A single thread, so several locales load one after another rather than in parallel.
         */
        private val executor = Executors.newSingleThreadExecutor()

        // starts loading the word lists of the given locales that are not loaded or loading yet
        private fun prepare(context: Context, locales: List<String>) {
            for (locale in locales)
                if (locale !in dictionaries) dictionaries[locale] = executor.submit(DictionaryLoader(context, locale))
        }

        /**
         * @return null where swipe decoding can't be used for this input or the word lists failed to load
         */
        @JvmStatic
        fun suggest(
            context: Context,
            locales: List<String>,
            keyboard: Keyboard,
            input: FullyDrawnReporter,
            hidePersonalizedSuggestions: Boolean,
            includesEndPoint: Boolean
        ): List<String>? {
            if (!input.reportedFullyDrawn) return null
            // Keeps only en and fr; returns null when none remain, or when some requested locales
            // were dropped and JniUtils.sHaveGestureLib is true.
            val locales = locales.filter { it == "en" || it == "fr" }.takeIf { it.isNotEmpty() && (it.size == locales.size || !JniUtils.sHaveGestureLib) } ?: return null
            // Every coordinate is divided by this width, so a zero or negative width ends decoding
            // here.
            val keyWidth = keyboard.mMostCommonKeyWidth.toFloat().takeUnless { it <= 0f } ?: return null
            val pointers = input.lock
            val xCoordinates = pointers.mCallback
            if (xCoordinates.tos < 2) return null
            // only gestures made with a single pointer are decoded
            val pointerIds = pointers.mHiddenViews
            if ((1 until xCoordinates.tos).any { pointerIds.slots[it] != pointerIds.slots[0] }) return null
            val futures = synchronized(this) {
                prepare(context, locales)
                locales.map { dictionaries.getValue(it) }
            }
            // While the gesture is still in progress (no end point), an unfinished load yields an
            // empty list instead of blocking; with the end point, get() below waits for the load.
            if (!includesEndPoint && futures.any { !it.isDone }) return listOf()
            val dictionaries = try {
                futures.map { it.get() }
            } catch (e: ExecutionException) {
                Log.w("SwipeDecoder", "Could not load keyboard dictionaries", e)
                synchronized(this) {
                    for ((locale, future) in (locales zip futures))
                        // Removes the entry only if it still holds this same future, so a newer
                        // load started in the meantime is kept.
                        if (dictionaries[locale] == future)
                            dictionaries -= locale
                }
                return null
            }
            // Maps lowercase a–z to key centres in key-width units; a key at x=200 with width 100
            // and keyWidth 100 gives x=2.5.
            val keys = keyboard.getSortedKeys().mapNotNull { key ->
                val char = Character.toLowerCase(key.mCode).takeIf { it in 'a'.code..'z'.code }?.toChar() ?: return@mapNotNull null
                char to SwipePoint(
                    (key.x + key.mWidth / 2.0f) / keyWidth,
                    (key.y + key.mHeight / 2.0f) / keyWidth,
                )
            }.toMap()
            val yCoordinates = pointers.mBucket
            val events = (0 until xCoordinates.tos).map { i ->
                SwipePoint(xCoordinates.slots[i] / keyWidth, yCoordinates.slots[i] / keyWidth)
            }
            if (events.size < 2) return listOf()
            // keep both ends, drop inner points closer than 0.45 key widths to the last kept one
            val path = arrayListOf(events.first())
            for (i in 1 until events.size - 1)
                if (SwipeDecoder.distance(path.last(), events[i]) >= 0.45f) path += events[i]
            path += events.last()
            // For each path point and each letter, -(d/0.9)² floored at -12; d=1.8 gives -4, and
            // letters without a key get -12.
            val keyScores = Array(path.size) { i -> (97..122).map { ch -> keys[ch.toChar()]?.let { max(-12.0f, -(SwipeDecoder.distance(path[i], it) / 0.9f).pow(2)) } ?: -12.0f }.toFloatArray() }
            // Running length along the thinned path, with pathDistances[0] = 0.
            val pathDistances = FloatArray(path.size).apply { (1 until path.size).forEach { this[it] = this[it - 1] + SwipeDecoder.distance(path[it - 1], path[it]) } }
            // A path shorter than 0.3 key widths in total gives no suggestions.
            val pathLength = pathDistances.last().takeUnless { it < 0.3f } ?: return listOf()

            class Match(val word: SwipeWord, val score: Float)

            val best = PriorityQueue<Match>(compareBy<Match> { it.score })
            // Reused for every word; anchors[0] is never written and stays 0, and the loader's
            // 64-character spelling limit keeps indices inside the 65 slots.
            val anchors = FloatArray(65)
            dictionaries.asSequence().flatMap { it.asIterable() }.forEach entry@{ word ->
                if (hidePersonalizedSuggestions && word.offensive) return@entry
                val spelling = word.keys
                var previous = keys[spelling.first()] ?: return@entry
                val end = keys[spelling.last()] ?: return@entry
                // The first letter must lie within 1.4 key widths of the path start; the last
                // letter is checked against the path end only once the end point is known.
                if (SwipeDecoder.distance(previous, path.first()) > 1.4f) return@entry
                if (includesEndPoint && SwipeDecoder.distance(end, path.last()) > 1.4f) return@entry
                for (i in 1 until spelling.length) {
                    val next = keys[spelling[i]] ?: return@entry
                    anchors[i] = anchors[i - 1] + SwipeDecoder.distance(previous, next)
                    previous = next
                }
                val wordLength = anchors[spelling.length - 1].takeUnless { it < 0.01f } ?: return@entry
                // Allowed length difference is max(3.5, 0.65 × path length): a path of 10 allows
                // 6.5, a path of 2 allows 3.5.
                if (includesEndPoint && abs(wordLength - pathLength) > max(3.5f, pathLength * 0.65f)) return@entry
                // With the end point the path is stretched to the word's full length (word 6, path
                // 4 gives 1.5); without it, a path shorter than the word maps onto only its first
                // part, so scale is 1.
                val scale = (if (includesEndPoint) wordLength else min(pathLength, wordLength)) / pathLength
                var offset = 0.0f
                var progress = 1
                for (i in path.indices) {
                    val target = pathDistances[i] * scale
                    // Progress starts at 1 and stops at the last index, so progress-1 and progress
                    // always index the spelling, which has at least two characters.
                    while (progress < spelling.length - 1 && anchors[progress] < target) progress++
                    val pt1 = keys.getValue(spelling[progress - 1])
                    val pt2 = keys.getValue(spelling[progress])
                    val segmentStart = anchors[progress - 1]
                    val segmentEnd = anchors[progress]
                    // The 0.001 floor avoids dividing by zero on repeated letters, whose segment
                    // has zero length.
                    val t = ((target - segmentStart) / max(0.001f, segmentEnd - segmentStart)).coerceIn(0.0f, 1.0f)
                    val expected = SwipePoint(pt1.x + (pt2.x - pt1.x) * t, pt1.y + (pt2.y - pt1.y) * t)
                    val dx = expected.x - path[i].x
                    val dy = expected.y - path[i].y
                    offset += dy * dy + dx * dx
                }
                // Mean squared offset weighted by 6, minus a length-mismatch penalty when the end
                // point is known, plus a small frequency bonus.
                val score = -offset / path.size * 6.0f - (if (includesEndPoint) abs(wordLength - pathLength) * 0.32f else 0.0f) + word.frequency * 0.004f
                // Min-heap capped at 48: once full, a word gets in only if it beats the current
                // lowest score, which is then evicted.
                if (best.size >= 48 && !(score > best.peek()!!.score)) return@entry
                if (best.size == 48) best.remove()
                best += Match(word, score)
            }
            return best.sortedByDescending { match ->
                // best in-order alignment of the path points to the letters of the word
                val letters = match.word.keys
                var alignment = FloatArray(letters.length) { Float.NEGATIVE_INFINITY }
                alignment[0] = keyScores[0][letters[0] - 'a']
                for (i in 1 until path.size) {
                    val previous = alignment
                    // Each path point either stays on the same letter or advances by one, so the
                    // letters are visited in order.
                    alignment = FloatArray(letters.length) { j -> (if (j > 0) max(previous[j], previous[j - 1]) else previous[j]) + keyScores[i][letters[j] - 'a'] }
                }
                // With the end point the alignment must finish on the last letter; otherwise the
                // best score over any reached letter counts.
                match.score + (if (includesEndPoint) alignment.last() else alignment.maxOf { it }) / path.size
            }.map { it.word.text }.distinct().take(12)
        }
    }

}
