package chat.noko.ui.screens

import chat.noko.model.PersonaEntry
import chat.noko.ui.platform.NokoHaptics

/**
 * Serves both tap and long press. Only the callback differs: one starts a normal chat, the other a
 * secret chat.
 */
internal class HomeScreenStartCharacterChat(
    private val haptics: NokoHaptics,
    private val onNewChat: (String) -> Unit,

    /** Persona entry whose id is passed to [onNewChat]. */
    private val entry: PersonaEntry,
) : () -> Unit {
    /**
     * Haptic feedback fires before the callback, so the tap is felt even if starting the chat is
     * slow.
     */
    override fun invoke() { haptics.tap(); onNewChat(entry.id) }
}
