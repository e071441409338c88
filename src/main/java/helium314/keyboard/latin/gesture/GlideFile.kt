/*
 * Describes a file by byte size, SHA-256 digest and optional URL.
 */
package helium314.keyboard.latin.gesture

data class GlideFile(val size: Long, val sha256: String, val url: String?)
