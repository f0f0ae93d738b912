/*
 * Builds the persona or character list from the settings entries of one type, ordered by how many
 * recent chats point at each entry, and drives all its dialogs from screen-level state. Cards,
 * top-bar icons and dialog buttons only write that state (deleteTarget, exportTargets,
 * showBulkDelete, selection). The dialogs at the end of the function appear when that state is
 * set, and they launch the delete or export jobs on the screen's coroutine scope. The filter,
 * counts and sort are recomputed on every recomposition from the two collected flows, so a change
 * in either flow reorders the list.
 */
package chat.noko.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.FileDownload
import androidx.compose.material.icons.filled.FileUpload
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.backhandler.BackHandler
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import chat.noko.core.ChatStorage
import chat.noko.core.SettingsManager
import chat.noko.model.PersonaEntry
import chat.noko.model.PersonaType
import chat.noko.shared.resources.Res
import chat.noko.shared.resources.common_cancel
import chat.noko.shared.resources.common_delete
import chat.noko.shared.resources.settings_characters
import chat.noko.shared.resources.settings_personas
import chat.noko.ui.components.DangerConfirmDialog
import chat.noko.ui.components.ExportPassphraseDialog
import chat.noko.ui.components.NokoConfirmDialog
import chat.noko.ui.components.NokoScreenScaffold
import chat.noko.ui.platform.rememberFilePicker
import chat.noko.ui.platform.rememberNokoHaptics
import chat.noko.ui.util.rememberSelectionMode
import kotlinx.coroutines.launch
import org.jetbrains.compose.resources.stringResource

/**
 * Lists the user's personas or characters (by [type]), most-chatted first. Tap edits, long-press
 * starts selection mode (bulk delete; for characters also export as a passphrase-encrypted
 * `.nokc`). [onImportFile] is given only for characters and receives a picked card file.
 */
@Composable
fun PersonaListScreen(
    type: PersonaType,
    onBack: () -> Unit,
    onEdit: (String) -> Unit,
    onCreate: () -> Unit,
    onImportFile: ((ByteArray) -> Unit)? = null,
) {
    val scope = rememberCoroutineScope()
    val haptics = rememberNokoHaptics()
    val picker = rememberFilePicker()
    val selection = rememberSelectionMode()
    // Until the flow emits, the initial empty list makes the screen show the "No … yet" text.
    val allEntries by SettingsManager.allEntries.collectAsState(emptyList())
    val recentChats by ChatStorage.recentChats.collectAsState()
    // deleteTarget and exportTargets are kept as MutableState objects rather than delegated vars
    // because they are handed to helper classes, which read and write them directly.
    val deleteTarget = remember { mutableStateOf<PersonaEntry?>(null) }
    val exportTargets = remember { mutableStateOf<List<PersonaEntry>>(emptyList()) }
    var showBulkDelete by remember { mutableStateOf(false) }

    // The per-type filter is not remembered, so it runs again on every recomposition; switching
    // type just filters the same collected list.
    val entries = allEntries.filter { it.type == type }
    // Chats per entry, counted over the recent-chats index by character id.
    val chatCounts: Map<PersonaEntry, Int> = entries.associateWith { e ->
        recentChats.count { it.characterId == e.id }
    }
    val sorted = entries.sortedWith(PersonaListScreenMostChatsFirst(chatCounts))
    // Selection is matched against the current entries, so a selected id whose entry has since
    // disappeared is left out of export and bulk delete.
    val selectedEntries = entries.filter { selection.isSelected(it.id) }

    // Back is intercepted only while selecting, and it ends selection instead of leaving the
    // screen.
    BackHandler(enabled = selection.isActive) { selection.clear() }

    NokoScreenScaffold(
        title = stringResource(
            if (type == PersonaType.CHARACTER) Res.string.settings_characters else Res.string.settings_personas,
        ),
        onBack = onBack,
        topBarActions = {
            if (selection.isActive) {
                // Export is offered only for characters. Personas in selection mode get just
                // delete and cancel.
                if (type == PersonaType.CHARACTER) {
                    // A non-empty exportTargets opens the passphrase dialog below. If the
                    // selection is active but empty, the list stays empty and no dialog appears.
                    IconButton(onClick = { haptics.tap(); exportTargets.value = selectedEntries }) {
                        Icon(Icons.Filled.FileUpload, contentDescription = "Export")
                    }
                }
                // This only raises the flag; the typed-confirmation dialog below does the
                // deleting.
                IconButton(onClick = { haptics.tap(); showBulkDelete = true }) {
                    Icon(Icons.Filled.Delete, contentDescription = stringResource(Res.string.common_delete))
                }
                IconButton(onClick = { selection.clear() }) {
                    Icon(Icons.Filled.Close, contentDescription = stringResource(Res.string.common_cancel))
                }
            } else {
                // The import button exists only when a callback is given. The file pick runs in a
                // coroutine so the picker can suspend until the user chooses a file.
                if (onImportFile != null) {
                    IconButton(onClick = {
                        haptics.tap()
                        scope.launch(block = PersonaListScreenPickImportFile(picker, onImportFile))
                    }) {
                        Icon(Icons.Filled.FileDownload, contentDescription = "Import")
                    }
                }
                IconButton(onClick = { haptics.tap(); onCreate() }) {
                    Icon(Icons.Filled.Add, contentDescription = "Create")
                }
            }
        },
    ) { padding ->
        Box(Modifier.fillMaxSize().padding(padding)) {
            if (sorted.isEmpty()) {
                Text(
                    if (type == PersonaType.CHARACTER) {
                        "No characters yet. Tap + to create one."
                    } else {
                        "No personas yet. Tap + to create one."
                    },
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    textAlign = TextAlign.Center,
                    modifier = Modifier.align(Alignment.Center).padding(24.dp),
                )
            } else {
                LazyColumn(
                    Modifier.fillMaxSize(),
                    contentPadding = PaddingValues(16.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // Items are addressed by index into sorted, and both the key and the content
                    // type are derived from the entry at that index. Keying by entry id keeps each
                    // row's state attached to its entry when the order changes.
                    items(
                        sorted.size,
                        key = PersonaListScreenItemKey({ (it as PersonaEntry).id }, sorted),
                        contentType = PersonaListScreenItemContentType(
                            PersonaListScreenNullContentType, sorted,
                        ),
                    ) { i ->
                        // Called as a member: a class implementing a composable function type gets
                        // no composable bridge for the interface's invoke.
                        PersonaListScreenEntryItem(
                            sorted, selection, haptics, onEdit, type, deleteTarget,
                        ).invoke(this, i)
                    }
                }
            }
        }
    }

    // The dialog is cleared as soon as the delete job is launched, without waiting for it to
    // finish. Dismissing it just clears the target.
    deleteTarget.value?.let { t ->
        NokoConfirmDialog(
            title = { Text("Delete ${t.name}?") },
            message = {
                Text(
                    if (type == PersonaType.CHARACTER) "The character and its chats are deleted." else "The persona is deleted.",
                )
            },
            confirmLabel = stringResource(Res.string.common_delete),
            onConfirm = {
                scope.launch(block = PersonaListScreenDeleteEntries(listOf(t), type))
                deleteTarget.value = null
            },
            onDismiss = { deleteTarget.value = null },
            destructive = true,
        )
    }

    // Bulk delete needs the word "delete" typed in. The job receives the selectedEntries list from
    // the current composition, and the selection is cleared right after launch.
    if (showBulkDelete) {
        DangerConfirmDialog(
            title = "Delete ${selectedEntries.size} selected?",
            body = if (type == PersonaType.CHARACTER) {
                "The selected characters and their chats are deleted."
            } else {
                "The selected personas are deleted."
            },
            confirmPhrase = "delete",
            confirmHint = "Type \"delete\" to confirm",
            confirmLabel = stringResource(Res.string.common_delete),
            onConfirm = {
                scope.launch(block = PersonaListScreenDeleteEntries(selectedEntries, type))
                selection.clear()
                showBulkDelete = false
            },
            onDismiss = { showBulkDelete = false },
        )
    }

    // The export dialog stays composed while exportTargets is non-empty. On confirm, exportTargets
    // is handed to the export job instead of being cleared here; on dismiss it is emptied.
    val targets = exportTargets.value
    if (targets.isNotEmpty()) {
        // One target is saved under its own name, several under "characters".
        val safeName = if (targets.size == 1) {
            // Every character outside A–Z, a–z, 0–9, dot, underscore and hyphen becomes "_". For
            // example, "Mia Rose!" becomes "Mia_Rose_" and "  " becomes "__". The "character"
            // fallback applies only to an empty name.
            targets[0].name.replace(Regex("[^A-Za-z0-9._-]"), "_").ifBlank { "character" }
        } else {
            "characters"
        }
        // The passphrase is passed on as a CharArray, and the selection is cleared as soon as the
        // export is launched.
        ExportPassphraseDialog(
            exportCount = targets.size,
            onConfirm = { pass ->
                scope.launch(
                    block = PersonaListScreenExportNokc(
                        targets, pass.toCharArray(), picker, safeName, haptics, exportTargets,
                    ),
                )
                selection.clear()
            },
            onDismiss = { exportTargets.value = emptyList() },
        )
    }
}
