package chat.noko.ui.components

import androidx.compose.runtime.Composable
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import chat.noko.core.SettingsManager

/**
 * Null by default. A shared-transition host must provide a PaneMorph, or chatAvatarMorph returns
 * the modifier unchanged.
 */
val LocalPaneMorph: ProvidableCompositionLocal<PaneMorph?> = compositionLocalOf { null }

/**
 * Morph this element to the matching element (same [chatId]) in the other pane. A no-op when no
 * [LocalPaneMorph] is provided, when there's no [chatId], or when motion is reduced.
 */
@Composable
fun Modifier.chatAvatarMorph(chatId: String?, inChat: Boolean): Modifier {
    // Without a provider there is no shared transition scope, so the modifier is returned
    // unchanged.
    val morph = LocalPaneMorph.current ?: return this
    // The shared key is built from chatId, so a blank id would give unrelated avatars one common
    // key.
    if (chatId.isNullOrBlank()) return this
    // Starts as false until the setting emits, so a morph can run before reduced motion is read.
    val reduceMotion by SettingsManager.reduceMotion.collectAsState(false)
    if (reduceMotion) return this
    // Only morph while the pane this element belongs to is engaged.
    if (if (inChat) !morph.chatEngaged else !morph.homeEngaged) return this
    // Both panes must pass the same chatId and an inChat flag that matches their own pane, or the
    // two copies never pair.
    with(morph.scope) {
        // Visibility comes from the caller's pane flags, so the list and header copies hand off by
        // key "chat-avatar-" plus chatId.
        return sharedElementWithCallerManagedVisibility(
            sharedContentState = rememberSharedContentState(key = "chat-avatar-$chatId"),
            visible = if (inChat) morph.chatVisible else morph.homeVisible
        )
    }
}
