/*
 * Turns the character edit form's Compose state into a CHARACTER PersonaEntry, saves it through
 * SettingsManager and then calls onBack. The class is itself a suspend function taking a
 * CoroutineScope, which invoke receives but never uses. The id always comes from draftId, and
 * existing only supplies the original createdAt.
 */
package chat.noko.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

import chat.noko.core.SettingsManager
import chat.noko.model.PersonaEntry
import chat.noko.model.PersonaType
import chat.noko.ui.components.ModifierRules

import kotlin.time.Clock
import kotlin.time.ExperimentalTime

import kotlinx.coroutines.CoroutineScope

internal class PersonaEditScreenSaveCharacter(
    private val draftId: String,
    private val altGreetings: SnapshotStateList<String>,
    private val existing: PersonaEntry?,
    private val onBack: () -> Unit,
    private val nameState: MutableState<String>,
    private val descriptionState: MutableState<String>,
    private val personalityState: MutableState<String>,
    private val scenarioState: MutableState<String>,
    private val greetingState: MutableState<String>,
    private val exampleDialogueState: MutableState<String>,
    private val rulesState: MutableState<ModifierRules>,
    private val avatarFileNameState: MutableState<String?>,
) : suspend (CoroutineScope) -> Unit {
    @OptIn(ExperimentalTime::class)
    override suspend fun invoke(scope: CoroutineScope) {
        // Text is trimmed, and a blank greeting or example dialogue becomes null. Alternate
        // greetings such as ["Hi ", " ", "Yo"] end up as ["Hi", "Yo"]. A new entry is stamped with
        // the current epoch milliseconds, while an edited one keeps its first timestamp.
        val entry = PersonaEntry(
            id = draftId,
            type = PersonaType.CHARACTER,
            name = nameState.value.trim(),
            description = descriptionState.value.trim(),
            personality = personalityState.value.trim(),
            scenario = scenarioState.value.trim(),
            greetingMessage = greetingState.value.trim().ifBlank { null },
            exampleDialogue = exampleDialogueState.value.trim().ifBlank { null },
            alternateGreetings = altGreetings.map { it.trim() }.filter { it.isNotBlank() },
            requiredModifiers = rulesState.value.required,
            blockedModifiers = rulesState.value.blocked,
            avatarFileName = avatarFileNameState.value,
            createdAt = existing?.createdAt ?: Clock.System.now().toEpochMilliseconds(),
        )
        // If saveEntry throws, onBack is never reached, so the screen stays open with the form
        // intact.
        SettingsManager.saveEntry(entry)
        onBack()
    }
}
