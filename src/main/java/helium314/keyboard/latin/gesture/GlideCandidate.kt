/*
 * Holds one candidate word with an optional language tag.
 */
package helium314.keyboard.latin.gesture

data class GlideCandidate(val word: String, val language: String?)
