package chat.noko.core

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

/**
 * Collector behind [OnboardingCompleteFlow] and [OnboardingCompleteFlowMapper]: a [Preferences] snapshot becomes the
 * onboarding-complete flag (false until stored), a Boolean is passed on unchanged.
 */
class OnboardingCompleteFlowCollector<T>(private val downstream: FlowCollector<Boolean>) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        // T must be Preferences or Boolean; any other value fails the cast and throws
        // ClassCastException.
        downstream.emit(
            when (value) {
                is Preferences -> value[SettingsManager.ONBOARDING_COMPLETE] ?: false
                else -> value as Boolean
            },
        )
    }
}
