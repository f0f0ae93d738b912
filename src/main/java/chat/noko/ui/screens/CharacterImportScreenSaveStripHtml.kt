/*
 * Saves the HTML-stripping import setting through SettingsManager as a coroutine body. The scope
 * argument is ignored.
 */
package chat.noko.ui.screens

import chat.noko.core.SettingsManager
import kotlinx.coroutines.CoroutineScope

internal class CharacterImportScreenSaveStripHtml(
    private val value: Boolean,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        SettingsManager.setCharacterPolicyHtmlStrip(value)
    }
}
