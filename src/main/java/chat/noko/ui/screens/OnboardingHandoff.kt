package chat.noko.ui.screens

/**
 * One-shot handoff from onboarding: a fresh signup is noted once and consumed once to decide whether to
 * land on Explore.
 */
object OnboardingHandoff {
    private var freshSignup = false

    fun noteFreshSignup() {
        freshSignup = true
    }

    /**
     * Returns the flag and resets it, so only the first call after a signup sees true.
     */
    fun consumeExploreLanding(): Boolean = freshSignup.also { freshSignup = false }
}
