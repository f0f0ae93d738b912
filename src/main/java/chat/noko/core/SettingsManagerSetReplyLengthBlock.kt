/*
 * Edit block that stores the reply length string unchecked; ReplyLengthFlowCollector maps anything
 * other than short or long back to auto.
 */
package chat.noko.core

import androidx.datastore.preferences.core.MutablePreferences

internal class SettingsManagerSetReplyLengthBlock(
    private val value: String,
) : suspend (MutablePreferences) -> Unit {
    override suspend fun invoke(prefs: MutablePreferences) {
        prefs[SettingsManager.REPLY_LENGTH] = value
    }
}
