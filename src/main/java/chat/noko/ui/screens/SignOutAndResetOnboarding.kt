package chat.noko.ui.screens

import chat.noko.core.SettingsManager
import chat.noko.core.auth.AuthManager

/** Signs out, ignoring failures, then marks onboarding as not complete. */
suspend fun signOutAndResetOnboarding() {
    runCatching { AuthManager.signOut() }
    // Runs even when sign-out throws, because runCatching swallows that failure.
    SettingsManager.setOnboardingComplete(false)
}
