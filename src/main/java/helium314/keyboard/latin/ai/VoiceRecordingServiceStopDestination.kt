package helium314.keyboard.latin.ai

/**
 * Where the stop action delivers the transcript.
 */
enum class VoiceRecordingServiceStopDestination {
    /**
     * A when used as an expression over this type must handle all three values.
     */
    DESKDROP,
    SHARE,
    EXECUTE
}
