/*
 * A suspend function object that holds one sort value and writes it through SettingsManager each
 * time it is invoked.
 */
package chat.noko.ui.components

import chat.noko.core.SettingsManager
import kotlinx.coroutines.CoroutineScope

/**
 * Persists the chosen character picker sort order.
 */
internal class PersonaPickerSheetSaveSort(
    private val value: String,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        SettingsManager.setCharacterPickerSort(value)
    }
}
