/*
 * Maps each emitted value, cast to Preferences, to the stored account username and forwards it
 * downstream; an unset key forwards an empty string.
 */
package chat.noko.core

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class AccountUsernameFlowCollector<T>(
    val collector: FlowCollector<String>
) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        val preferences = value as Preferences
        val username = preferences[SettingsManager.ACCOUNT_USERNAME] ?: ""
        collector.emit(username)
    }
}
