package chat.noko.ui.platform

/**
 * Semantic haptic vocabulary. Call sites pick the intent ("this was
 * a confirmation"), not the model. On desktop every call is a no-op.
 */
class NokoHaptics {
    /** Generic press — key/button feedback. */
    fun tap() {}

    /** A completed action: sent, saved, selected. */
    fun confirm() {}

    /** A refused action: wrong size, unsupported, invalid input. */
    fun reject() {}

    /** A boolean turned on. */
    fun toggleOn() {}

    /** A boolean turned off. */
    fun toggleOff() {}

    /** Fine, incidental tick: slider snaps, scrubber passes. */
    fun tick() {}

    /** Long-press materialisation (message menu, emoji-reaction). */
    fun longPress() {}
}
