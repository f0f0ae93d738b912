/*
 * Edit block that saves the debug server choice as its enum constant name, so renaming a constant
 * changes what gets stored.
 */
package chat.noko.core

import androidx.datastore.preferences.core.MutablePreferences

import chat.noko.core.platform.DbgServerChoice

internal class SettingsManagerSetDbgServerChoiceBlock(private val choice: DbgServerChoice) : suspend (MutablePreferences) -> Unit {
    override suspend fun invoke(prefs: MutablePreferences) {
        prefs[SettingsManager.DBG_SERVER_CHOICE] = choice.name
    }
}
