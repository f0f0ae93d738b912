/*
 * Flips the pin state of each id in the set in turn; an empty set changes nothing.
 */
package chat.noko.ui.screens

import chat.noko.core.ChatStorage
import kotlinx.coroutines.CoroutineScope

internal class HomeScreenTogglePins(private val ids: Set<String>) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) { for (id in ids) ChatStorage.togglePin(id) }
}
