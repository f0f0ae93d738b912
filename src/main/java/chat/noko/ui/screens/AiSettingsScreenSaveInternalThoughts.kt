/*
 * Suspend function object that persists one captured boolean setting when run with a scope.
 */
package chat.noko.ui.screens

import chat.noko.core.SettingsManager
import kotlinx.coroutines.CoroutineScope

/** Writes [value] to SettingsManager.setInternalThoughts. */
internal class AiSettingsScreenSaveInternalThoughts(
    private val value: Boolean,
) : suspend (CoroutineScope) -> Unit {
    /**
     * The scope argument goes unused.
     */
    override suspend fun invoke(scope: CoroutineScope) {
        SettingsManager.setInternalThoughts(value)
    }
}
