/*
 * Renders the chat list and the new-chat list from two flows: recent chat metadata from storage
 * and persona entries from settings. Each composition filters recents by the chosen character chip
 * and the search text. Selection mode swaps the header for pin and delete actions, and the delete
 * dialog acts on that same selection. Row keys, content types and click handlers are built by
 * small function objects, and each row remembers its handlers so they stay the same instance while
 * their inputs do. Each change of refreshKey resets the search, filter, selection and scroll.
 */
package chat.noko.ui.screens

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.PushPin
import androidx.compose.material.icons.filled.SmartToy
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import chat.noko.core.ChatStorage
import chat.noko.core.SettingsManager
import chat.noko.model.ChatSessionMeta
import chat.noko.model.PersonaEntry
import chat.noko.model.PersonaType
import chat.noko.ui.components.NokoAvatar
import chat.noko.ui.components.NokoSearchField
import chat.noko.ui.platform.rememberNokoHaptics
import chat.noko.ui.theme.nokoFieldShape
import chat.noko.ui.util.SelectionModeState
import chat.noko.ui.util.rememberSelectionMode
import kotlinx.coroutines.launch
import java.text.DateFormat
import java.util.Date

/**
 * Home tab: recent chats (search, character filter, selection with pin and delete) and the
 * characters to start a new chat with, plus shortcuts to Explore, Characters and Personas.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun HomeScreen(
    refreshKey: Int,
    onNewChat: (String) -> Unit,
    onNewSecretChat: (String) -> Unit,
    onOpenRecentChat: (ChatSessionMeta) -> Unit,
    onOpenExplore: () -> Unit,
    onOpenCharacters: () -> Unit,
    onOpenPersonas: () -> Unit,
    flag: Boolean = false,
    compact: Boolean = false,
) {
    val scope = rememberCoroutineScope()
    val haptics = rememberNokoHaptics()
    val selection = rememberSelectionMode()
    // Every change to the recent chats recomputes the chips and reruns the prefetch effect.
    val recents by ChatStorage.recentChats.collectAsState()
    // Starts empty until settings emit, so the character list and live chat names fill in
    // afterwards.
    val entries by SettingsManager.allEntries.collectAsState(emptyList())
    // Entries by id, used to show a character's current name and avatar on its chats.
    val entryMap = remember(entries) { entries.associateBy { it.id } }
    // Only CHARACTER entries are offered for new chats.
    val characters = remember(entries) { entries.filter { it.type == PersonaType.CHARACTER } }
    val query = remember { mutableStateOf("") }
    val selectedCharacterId = remember { mutableStateOf<String?>(null) }
    var confirmDelete by remember { mutableStateOf(false) }
    val listState = rememberLazyListState()

    // Coming back to Home starts from a clean list.
    LaunchedEffect(refreshKey) {
        selection.clear()
        query.value = ""
        selectedCharacterId.value = null
        // The effect also runs on the first composition, because LaunchedEffect starts for any
        // initial key.
        listState.scrollToItem(0)
    }
    // Warms the cache for the first rows so opening a chat needs no disk read.
    LaunchedEffect(recents) {
        // The prefetches run in the composition's scope, not the effect's, so they keep running
        // when recents changes again. Only the top three rows are loaded.
        recents.take(3).forEach { meta -> scope.launch(block = HomeScreenPrefetchChat(meta)) }
    }

    val chips = remember(recents) {
        // One chip per character, in order of first appearance, holding its id, stored name and
        // avatar file name, or an empty string when none is stored. Example: chats with A, B, A
        // give chips A and B.
        recents.distinctBy { it.characterId }.map { Triple(it.characterId, it.characterName, it.characterAvatarFileName ?: "") }
    }
    // A chat passes when no chip is chosen or its character matches, and when the query is blank
    // or found, ignoring case, in the character name or the preview. For example, the query ali
    // matches Alice.
    val filtered = recents.filter { meta ->
        (selectedCharacterId.value == null || meta.characterId == selectedCharacterId.value) &&
            (query.value.isBlank() || meta.characterName.contains(query.value, ignoreCase = true) ||
                meta.preview.contains(query.value, ignoreCase = true))
    }

    Column(Modifier.fillMaxSize()) {
        if (selection.isActive) {
            // Selection actions replace the header while chats are selected.
            Row(
                Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                IconButton(onClick = { selection.clear() }) { Icon(Icons.Filled.Close, contentDescription = "Clear selection") }
                Text("${selection.selectedIds.size} selected", Modifier.weight(1f), style = MaterialTheme.typography.titleMedium)
                // The pin request is launched and the selection is cleared at once, without
                // waiting for the request.
                IconButton(onClick = {
                    scope.launch(block = HomeScreenTogglePins(selection.selectedIds))
                    selection.clear()
                }) { Icon(Icons.Filled.PushPin, contentDescription = "Pin") }
                // Delete only opens the dialog below; nothing is removed until it is confirmed.
                IconButton(onClick = { confirmDelete = true }) { Icon(Icons.Filled.Delete, contentDescription = "Delete") }
            }
        } else {
            // Search and character filter.
            Text(
                "Chats",
                Modifier.padding(start = 20.dp, top = 16.dp, end = 20.dp),
                style = MaterialTheme.typography.headlineSmall,
            )
            NokoSearchField(
                query.value,
                { query.value = it },
                "Search chats",
                Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp),
            )
            // With one character or none, a character filter would change nothing, so the chip row
            // is hidden.
            if (chips.size > 1) {
                // Called directly: through the function interface its composable invoke has no JVM bridge.
                val chipBody = HomeScreenCharacterChip(chips, entryMap, selectedCharacterId)
                LazyRow(
                    contentPadding = PaddingValues(horizontal = 16.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    items(
                        chips.size,
                        key = HomeScreenChipKey({ (it as Triple<*, *, *>).first!! }, chips),
                        contentType = HomeScreenChipContentType(HomeScreenChipNullContentType, chips),
                    ) { index -> chipBody.invoke(this, index) }
                }
            }
        }

        // Recent chats, then the characters to start a chat with.
        LazyColumn(
            state = listState,
            modifier = Modifier.weight(1f).fillMaxWidth(),
            contentPadding = PaddingValues(horizontal = 16.dp, vertical = 8.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // Chat rows are keyed by chat id, so a row's state and the scroll position follow a
            // chat when the list reorders.
            items(
                filtered.size,
                key = HomeScreenItemKey({ (it as ChatSessionMeta).id }, filtered),
                contentType = HomeScreenItemContentType(HomeScreenNullContentType, filtered),
            ) { index ->
                val meta = filtered[index]
                // Selection is checked per row on each composition and picks the highlight color
                // and the checkbox state.
                val isSelected = selection.isSelected(meta.id)
                Column {
                    Surface(
                        modifier = Modifier.fillMaxWidth().combinedClickable(
                            onLongClick = remember(haptics, selection, meta) { RecentLongPressAction(haptics, selection, meta) },
                            onClick = remember(selection, meta, onOpenRecentChat) { RecentOpenAction(selection, meta, onOpenRecentChat) },
                        ),
                        shape = nokoFieldShape,
                        color = if (isSelected) MaterialTheme.colorScheme.secondaryContainer else MaterialTheme.colorScheme.surfaceContainerLow,
                    ) { RecentEntryContent(selection, isSelected, meta, entryMap) }
                }
            }
            // This checks all recents, not the filtered list, so a search with no hits shows no
            // note.
            if (recents.isEmpty()) {
                item(key = "empty") {
                    Text(
                        "No chats yet. Pick a character below, or find one in Explore.",
                        Modifier.padding(vertical = 16.dp),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
            }
            item(key = "characters_header") {
                Text("New chat", Modifier.padding(top = 16.dp), style = MaterialTheme.typography.titleMedium)
            }
            items(
                characters.size,
                key = HomeScreenItemKey({ "char_" + (it as PersonaEntry).id }, characters),
                contentType = HomeScreenItemContentType(HomeScreenNullContentType, characters),
            ) { index ->
                val entry = characters[index]
                CharacterTile(
                    entry,
                    onClick = remember(haptics, onNewChat, entry) { HomeScreenStartCharacterChat(haptics, onNewChat, entry) },
                    onLongClick = remember(haptics, onNewSecretChat, entry) { HomeScreenStartCharacterChat(haptics, onNewSecretChat, entry) },
                )
            }
            item(key = "shortcuts") {
                // Shortcuts to where characters and personas come from.
                Row(Modifier.fillMaxWidth().padding(vertical = 8.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // The three shortcuts sit last in the list, after every character row.
                    OutlinedButton(onClick = onOpenExplore) { Text("Explore") }
                    OutlinedButton(onClick = onOpenCharacters) { Text("Characters") }
                    OutlinedButton(onClick = onOpenPersonas) { Text("Personas") }
                }
            }
        }
    }

    if (confirmDelete) {
        // The title counts the selection as it is now. Cancel or dismiss closes the dialog and
        // keeps the selection, while Delete launches the removal and clears the selection.
        AlertDialog(
            onDismissRequest = { confirmDelete = false },
            title = { Text("Delete ${selection.selectedIds.size} chats?") },
            confirmButton = {
                TextButton(onClick = {
                    scope.launch(block = HomeScreenDeleteChats(selection.selectedIds))
                    selection.clear()
                    confirmDelete = false
                }) { Text("Delete") }
            },
            dismissButton = { TextButton(onClick = { confirmDelete = false }) { Text("Cancel") } },
        )
    }
}

/** One recent chat: checkbox while selecting, avatar, name, preview, time, pin and unread marks. */
@Composable
private fun RecentEntryContent(
    selection: SelectionModeState,
    isSelected: Boolean,
    meta: ChatSessionMeta,
    entryMap: Map<String, PersonaEntry>,
) {
    // The live entry wins over the name and avatar stored with the chat.
    val entry = entryMap[meta.characterId]
    val who = Participant(entry?.name ?: meta.characterName, entry?.avatarFileName ?: meta.characterAvatarFileName)
    Row(Modifier.fillMaxWidth().padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
        if (selection.isActive) {
            // The checkbox shows only in selection mode and toggles this chat through the same
            // selection state.
            Checkbox(isSelected, onCheckedChange = HomeScreenRecentCheckedChange(selection, meta))
        }
        // A missing name becomes an empty string for both the avatar and the title.
        NokoAvatar(who.name.orEmpty(), who.avatarFileName, Icons.Filled.SmartToy, 40)
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    who.name.orEmpty(),
                    Modifier.weight(1f),
                    style = MaterialTheme.typography.titleSmall,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                if (meta.pinned) Icon(Icons.Filled.PushPin, contentDescription = "Pinned", Modifier.size(14.dp))
                // updatedAt is read as epoch milliseconds and printed in the default locale's
                // short date and time form.
                Text(
                    DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(Date(meta.updatedAt)),
                    style = MaterialTheme.typography.labelSmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
            Text(
                meta.preview,
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
        // The unread dot has no text, so it carries an Unread label in its semantics for
        // accessibility services.
        if (meta.unread) {
            Box(
                Modifier.padding(start = 8.dp).size(8.dp).background(MaterialTheme.colorScheme.primary, CircleShape)
                    .semantics(properties = HomeScreenUnreadSemantics("Unread")),
            )
        }
    }
}

/** A character to start a new chat with; a long press starts a secret chat. */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun CharacterTile(entry: PersonaEntry, onClick: () -> Unit, onLongClick: (() -> Unit)? = null) {
    // The whole row is the click target, and a null onLongClick leaves only the plain click.
    Row(
        Modifier.fillMaxWidth().combinedClickable(onClick = onClick, onLongClick = onLongClick).padding(vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // This avatar overload takes the entry itself, whereas chat rows pass a name and an avatar
        // file separately.
        NokoAvatar(entry, Icons.Filled.SmartToy, 40)
        Spacer(Modifier.width(12.dp))
        Text(entry.name, style = MaterialTheme.typography.bodyLarge, maxLines = 1, overflow = TextOverflow.Ellipsis)
    }
}
