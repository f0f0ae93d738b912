/*
 * Saves a PERSONA-type entry built from the trimmed name and description plus the avatar file
 * name, then calls onBack, and every other PersonaEntry field is left to its default. An edited
 * entry keeps existing's createdAt, and a new one gets the current epoch milliseconds.
 */
package chat.noko.ui.screens

import androidx.compose.runtime.MutableState

import chat.noko.core.SettingsManager
import chat.noko.model.PersonaEntry
import chat.noko.model.PersonaType

import kotlin.time.Clock
import kotlin.time.ExperimentalTime

import kotlinx.coroutines.CoroutineScope

internal class PersonaEditScreenSavePersona(
    private val draftId: String,
    private val existing: PersonaEntry?,
    private val onBack: () -> Unit,
    private val nameState: MutableState<String>,
    private val descriptionState: MutableState<String>,
    private val avatarFileNameState: MutableState<String?>,
) : suspend (CoroutineScope) -> Unit {
    @OptIn(ExperimentalTime::class)
    override suspend fun invoke(scope: CoroutineScope) {
        // Saving comes first, so a throwing saveEntry skips onBack and leaves the screen open.
        SettingsManager.saveEntry(
            PersonaEntry(
                id = draftId,
                type = PersonaType.PERSONA,
                name = nameState.value.trim(),
                description = descriptionState.value.trim(),
                avatarFileName = avatarFileNameState.value,
                createdAt = existing?.createdAt ?: Clock.System.now().toEpochMilliseconds(),
            ),
        )
        onBack()
    }
}
