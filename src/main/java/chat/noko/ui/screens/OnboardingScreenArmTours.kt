/*
 * Runs one of two onboarding branches, picked by the constructor flag; the coroutine scope
 * argument goes unused.
 */
package chat.noko.ui.screens

import chat.noko.core.SettingsManager
import kotlinx.coroutines.CoroutineScope

internal class OnboardingScreenArmTours(
    private val armed: Boolean,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        if (armed) {
            // Fresh signup: mark the handoff and arm the deferred tours.
            OnboardingHandoff.noteFreshSignup()
            SettingsManager.setToursPending()
        } else {
            // Not armed: consume the explore landing and clear every pending tour.
            OnboardingHandoff.consumeExploreLanding()
            SettingsManager.clearAllToursPending()
        }
    }
}
