/*
 * Edit block that writes the onboarding-complete flag; passing false stores false rather than
 * removing the key.
 */
package chat.noko.core

import androidx.datastore.preferences.core.MutablePreferences

internal class SettingsManagerSetOnboardingCompleteBlock(
    private val value: Boolean,
) : suspend (MutablePreferences) -> Unit {
    override suspend fun invoke(prefs: MutablePreferences) {
        prefs[SettingsManager.ONBOARDING_COMPLETE] = value
    }
}
