/*
 * Saves the format-name import setting through SettingsManager as a coroutine body. The scope
 * argument is ignored.
 */
package chat.noko.ui.screens

import chat.noko.core.SettingsManager
import kotlinx.coroutines.CoroutineScope

internal class CharacterImportScreenSaveFormatName(
    private val value: Boolean,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        SettingsManager.setCharacterPolicyFormatName(value)
    }
}
