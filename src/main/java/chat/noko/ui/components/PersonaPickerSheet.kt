/*
 * Shows a modal bottom sheet of persona entries for the user to pick one. When sorting is enabled,
 * the entries are ordered by chat history from ChatStorage.recentChats, using a sort mode kept in
 * SettingsManager. The ordered list is then narrowed by a case-insensitive name search held in
 * local state. A title, a search field and sort toggles can appear above the rows. Choosing a sort
 * option launches work on a remembered coroutine scope, and the collected setting drives the next
 * ordering.
 */
package chat.noko.ui.components

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExperimentalMaterial3ExpressiveApi
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import chat.noko.core.ChatStorage
import chat.noko.core.SettingsManager
import chat.noko.model.ChatSessionMeta
import chat.noko.model.PICKER_SORT_MOST_USED
import chat.noko.model.PICKER_SORT_RECENT_CHAT
import chat.noko.model.PICKER_SORT_RECENTLY_ADDED
import chat.noko.model.PersonaEntry
import chat.noko.shared.resources.Res
import chat.noko.shared.resources.picker_empty
import chat.noko.shared.resources.picker_filter_by
import chat.noko.shared.resources.picker_search_placeholder
import chat.noko.shared.resources.picker_sort_most_used
import chat.noko.shared.resources.picker_sort_recent_chat
import chat.noko.shared.resources.picker_sort_recently_added

import kotlinx.coroutines.launch

import org.jetbrains.compose.resources.stringResource

/**
 * Callers pass the full entry list and the current selection id. onSelect goes to the rows and
 * onDismiss to the sheet. A null searchPlaceholder falls back to a shared string resource.
 */
@OptIn(ExperimentalMaterial3Api::class, ExperimentalMaterial3ExpressiveApi::class)
@Composable
fun PersonaPickerSheet(
    title: String?,
    entries: List<PersonaEntry>,
    selectedId: String?,
    onSelect: (PersonaEntry) -> Unit,
    onDismiss: () -> Unit,
    searchPlaceholder: String? = null,
    sortable: Boolean = false
) {
    // Remembered here so the same sheet state object is reused across recompositions of this
    // function.
    val sheetState = rememberModalBottomSheetState()
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = sheetState
    ) {
        // The query is held only while this sheet content stays in composition.
        var searchQuery by remember { mutableStateOf("") }

        val scope = rememberCoroutineScope()
        // Sorting a single entry would change nothing, so the toggles and the ordering work need
        // both the caller's flag and at least two entries.
        val showSort = sortable && entries.size > 1
        // Until the setting flow emits, recent-chat order is assumed.
        val sort by SettingsManager.characterPickerSort.collectAsState(PICKER_SORT_RECENT_CHAT)
        val recentChats by ChatStorage.recentChats.collectAsState()

        // Recomputed only when the entries, the sort visibility, the mode or the chat list change,
        // so typing in the search box never re-sorts.
        val sorted = remember(entries, showSort, sort, recentChats) {
            if (!showSort) {
                entries
            } else {
                // One pass over all session metadata builds three per-character tables: latest
                // updatedAt, total messages, and the number of sessions with at least one message.
                // For example, sessions for character a with (updatedAt 10, 3 messages) and
                // (updatedAt 20, 0 messages) give lastChatAt 20, messagesWith 3 and chatsWith 1.
                val lastChatAt = HashMap<String, Long>()
                val messagesWith = HashMap<String, Int>()
                val chatsWith = HashMap<String, Int>()
                for (meta: ChatSessionMeta in recentChats) {
                    val cur = lastChatAt[meta.characterId]
                    if (cur == null || meta.updatedAt > cur) lastChatAt[meta.characterId] = meta.updatedAt
                    messagesWith[meta.characterId] = (messagesWith[meta.characterId] ?: 0) + meta.messageCount
                    if (meta.messageCount > 0) chatsWith[meta.characterId] = (chatsWith[meta.characterId] ?: 0) + 1
                }

                // Any value other than the two named modes falls through to recent-chat order.
                // Characters with no sessions score 0 in every table, so they land after
                // characters that have history and are ordered among themselves by createdAt,
                // newest first.
                when (sort) {
                    // Ties on message totals are broken by session count, then by last chat time,
                    // then by creation time, all descending.
                    PICKER_SORT_MOST_USED -> entries.sortedWith(
                        compareByDescending<PersonaEntry> { messagesWith[it.id] ?: 0 }
                            .thenByDescending { chatsWith[it.id] ?: 0 }
                            .thenByDescending { lastChatAt[it.id] ?: 0L }
                            .thenByDescending { it.createdAt }
                    )

                    // This mode ignores chat history entirely.
                    PICKER_SORT_RECENTLY_ADDED -> entries.sortedByDescending { it.createdAt }

                    else -> entries.sortedWith(
                        compareByDescending<PersonaEntry> { lastChatAt[it.id] ?: 0L }
                            .thenByDescending { it.createdAt }
                    )
                }
            }
        }

        // Filters the already sorted list, so matches keep the chosen order. A blank or
        // whitespace-only query shows every entry.
        val filtered = remember(sorted, searchQuery) {
            when {
                searchQuery.isBlank() -> sorted
                else -> sorted.filter { it.name.contains(searchQuery, ignoreCase = true) }
            }
        }

        LazyColumn(
            modifier = Modifier.fillMaxWidth(),
            contentPadding = PaddingValues(bottom = 24.dp)
        ) {
            // No header row is emitted when title is null.
            if (title != null) {
                item {
                    Text(
                        text = title,
                        modifier = Modifier.padding(horizontal = 24.dp, vertical = 12.dp),
                        style = MaterialTheme.typography.titleMedium
                    )
                }
            }

            // The threshold counts the unfiltered entries, so the field stays visible even while a
            // query narrows the list to fewer rows.
            if (entries.size >= 5) {
                item {
                    NokoSearchField(
                        query = searchQuery,
                        onQueryChange = { searchQuery = it },
                        placeholder = searchPlaceholder ?: stringResource(Res.string.picker_search_placeholder),
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(horizontal = 24.dp, vertical = 4.dp),
                        autoFocus = false,
                        compact = false
                    )
                }
            }

            if (showSort) {
                item {
                    Column(modifier = Modifier.padding(horizontal = 24.dp, vertical = 4.dp)) {
                        Text(
                            text = stringResource(Res.string.picker_filter_by),
                            modifier = Modifier.padding(bottom = 4.dp),
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.labelMedium
                        )
                        // The pair order sets both the button order and the position that each
                        // button gets from its index.
                        val sortOptions = listOf(
                            PICKER_SORT_RECENT_CHAT to stringResource(Res.string.picker_sort_recent_chat),
                            PICKER_SORT_MOST_USED to stringResource(Res.string.picker_sort_most_used),
                            PICKER_SORT_RECENTLY_ADDED to stringResource(Res.string.picker_sort_recently_added)
                        )
                        NokoToggleButtonGroup(modifier = Modifier.fillMaxWidth()) {
                            sortOptions.forEachIndexed { idx, (value, label) ->
                                NokoToggleButton(
                                    checked = sort == value,
                                    onCheckedChange = { if (it) scope.launch(block = PersonaPickerSheetSaveSort(value)) },
                                    position = nokoButtonPositionForIndex(idx, sortOptions.size),
                                    modifier = Modifier.weight(1f)
                                ) {
                                    Text(
                                        text = label,
                                        maxLines = 1,
                                        overflow = TextOverflow.Ellipsis
                                    )
                                }
                            }
                        }
                    }
                }
            }

            // The placeholder depends on entries, not on filtered. A search with no matches
            // therefore shows neither rows nor the placeholder.
            if (entries.isEmpty()) {
                item { EmptyPersonaList() }
            } else {
                // Keys must be unique ids; duplicate ids in entries would make the lazy list fail.
                // The row body is called inside a lambda: through the function interface its
                // composable invoke has no JVM bridge.
                val rowBody = PersonaPickerSheetItemRow(filtered, selectedId, onSelect)
                // The row count, keys and content types all come from filtered, so every index
                // given to the row body refers to that same list.
                items(
                    filtered.size,
                    key = PersonaPickerSheetItemKey({ (it as PersonaEntry).id }, filtered),
                    contentType = PersonaPickerSheetItemContentType(PersonaPickerSheetNullContentType, filtered),
                ) { index -> rowBody.invoke(this, index) }
            }
        }
    }
}

/**
 * Placeholder shown when there is nothing to pick.
 */
@Composable
private fun EmptyPersonaList() {
    // Fills the width, with centered text in the muted variant color.
    Text(
        text = stringResource(Res.string.picker_empty),
        modifier = Modifier.fillMaxWidth().padding(24.dp),
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        textAlign = TextAlign.Center,
    )
}
