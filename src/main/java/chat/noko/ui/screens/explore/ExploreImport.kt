package chat.noko.ui.screens.explore

import chat.noko.core.AvatarStorage
import chat.noko.core.SettingsManager
import chat.noko.core.api.ExploreApi
import chat.noko.model.ExploreCard
import chat.noko.model.PersonaEntry
import chat.noko.model.PersonaType
import kotlin.time.Clock

/**
 * Downloads [card] from Explore and saves it as one of the user's characters under the card's
 * id, with its avatar when the card has one. Failures propagate to the caller.
 */
internal suspend fun addToPersonas(api: ExploreApi, accessToken: String, card: ExploreCard) {
    // The full card is fetched first. If anything later throws, nothing is saved.
    val full = api.download(accessToken, card.id)
    // The full-size avatar is preferred, and the thumb is used only when it is blank. If both are
    // blank, the entry has no avatar.
    val avatarUrl = full.avatar.full.ifBlank { full.avatar.thumb }
    val avatarFileName = if (avatarUrl.isNotBlank()) {
        // The avatar file is keyed by the card's id, the same id the entry gets.
        AvatarStorage.saveBytes(api.fetchAvatarBytes(avatarUrl), card.id)
    } else {
        null
    }
    // Same shape as the character wizard's save: blank optional texts become null.
    val entry = PersonaEntry(
        id = card.id,
        type = PersonaType.CHARACTER,
        name = full.name,
        description = full.description,
        personality = full.personality,
        scenario = full.scenario,
        greetingMessage = full.greeting.ifBlank { null },
        exampleDialogue = full.exampleDialogue.ifBlank { null },
        alternateGreetings = full.altGreetings.filter { it.isNotBlank() },
        requiredModifiers = full.requiredModifiers,
        blockedModifiers = full.blockedModifiers,
        avatarFileName = avatarFileName,
        createdAt = Clock.System.now().toEpochMilliseconds(),
    )
    // Saved last, after the avatar is on disk, so an entry never points at an avatar whose fetch
    // failed.
    SettingsManager.saveEntry(entry)
}
