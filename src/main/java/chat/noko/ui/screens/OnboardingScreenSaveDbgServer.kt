/*
 * Saves the given debug-server choice through SettingsManager when run as a suspend action that
 * receives a coroutine scope.
 */
package chat.noko.ui.screens

import chat.noko.core.SettingsManager
import chat.noko.core.platform.DbgServerChoice
import kotlinx.coroutines.CoroutineScope

internal class OnboardingScreenSaveDbgServer(
    private val choice: DbgServerChoice,
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        SettingsManager.setDbgServerChoice(choice)
    }
}
