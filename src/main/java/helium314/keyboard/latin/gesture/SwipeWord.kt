package helium314.keyboard.latin.gesture

// ── Data ──────────────────────────────────────────────────────────────────────

internal data class SwipeWord(
    val text: String,
    val keys: String,
    val frequency: Int,
    val offensive: Boolean
)
