/*
 * Turns the bytes of a picked character card into saved character entries. A mutable ImportState
 * selects the view: a loading box while detecting or importing, a passphrase form for encrypted
 * files, a preview with one checkbox per character, or an error with a way back. The decode steps
 * and applyImportResult all write the same shared states (characters, selected, errorMessage,
 * state), and the import button reads them back to build one PersonaEntry per ticked character.
 * The strip-HTML and name-format toggles only store the defaults that the next decode reads.
 */
package chat.noko.ui.screens

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.toComposeImageBitmap
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import chat.noko.core.AvatarStorage
import chat.noko.core.CharacterCodec
import chat.noko.core.SettingsManager
import chat.noko.model.PersonaEntry
import chat.noko.model.PersonaType
import chat.noko.ui.components.NokoLoadingBox
import chat.noko.ui.components.NokoScreenScaffold
import chat.noko.ui.components.PassphraseField
import chat.noko.ui.components.SettingToggleRow
import chat.noko.ui.platform.rememberNokoHaptics
import chat.noko.ui.util.rememberShakeController
import kotlin.time.Clock
import kotlin.uuid.Uuid
import kotlinx.coroutines.launch
import org.jetbrains.skia.Image as SkiaImage

/**
 * Applies an import [result] to the screen state: a non-empty success goes to the preview with
 * every character selected; an empty one, an error or a wrong passphrase goes to the error state.
 */
internal fun applyImportResult(
    selected: SnapshotStateList<Int>,
    wrongPassphraseMsg: String,
    characters: MutableState<List<CharacterCodec.ImportedCharacter>>,
    state: MutableState<ImportState>,
    errorMessage: MutableState<String>,
    result: CharacterCodec.ImportResult,
) {
    // Success replaces the character list and ticks every index before the list is checked for
    // emptiness, so an empty file ends in ERROR with an empty list and no ticks. Example: three
    // characters give selected = [0, 1, 2] and the PREVIEW state.
    when (result) {
        is CharacterCodec.ImportResult.Success -> {
            characters.value = result.characters
            selected.clear()
            selected.addAll(result.characters.indices)
            if (result.characters.isEmpty()) {
                errorMessage.value = "The file holds no characters."
                state.value = ImportState.ERROR
            } else {
                state.value = ImportState.PREVIEW
            }
        }
        is CharacterCodec.ImportResult.Error -> {
            // An error shows the codec's own message and leaves the previous characters and ticks
            // untouched.
            errorMessage.value = result.message
            state.value = ImportState.ERROR
        }
        // A wrong passphrase shows the caller's text, so the screen sets the wording rather than
        // the codec.
        CharacterCodec.ImportResult.WrongPassphrase -> {
            errorMessage.value = wrongPassphraseMsg
            state.value = ImportState.ERROR
        }
    }
}

/** Imports the characters of a picked card file ([bytes]: .png, .json or .nokc). */
@Composable
fun CharacterImportScreen(bytes: ByteArray, onBack: () -> Unit) {
    // The scaffold's back arrow and the Back and finish actions inside the content all lead to the
    // same onBack.
    NokoScreenScaffold(title = "Import characters", onBack = onBack) { padding ->
        CharacterImportContent(bytes, onBack, Modifier.fillMaxSize().padding(padding))
    }
}

/**
 * All import state lives in remember blocks without keys, so it survives recomposition but is not
 * reset when bytes changes; a new bytes value only reruns detection.
 */
@Composable
private fun CharacterImportContent(bytes: ByteArray, onDone: () -> Unit, modifier: Modifier) {
    val scope = rememberCoroutineScope()
    val haptics = rememberNokoHaptics()
    // Starts in DETECTING, so the loading box shows until the effect below moves the state on.
    val state = remember { mutableStateOf(ImportState.DETECTING) }
    // Holds the format found by detection; for NOKC the preview leaves out the two card toggles.
    val format = remember { mutableStateOf(CharacterCodec.CharacterFormat.UNKNOWN) }
    val stripHtml = remember { mutableStateOf(false) }
    val formatName = remember { mutableStateOf(false) }
    // Holds the indices into characters of the ticked rows, in the order they were ticked rather
    // than sorted.
    val selected = remember { mutableStateListOf<Int>() }
    val characters = remember { mutableStateOf<List<CharacterCodec.ImportedCharacter>>(emptyList()) }
    val errorMessage = remember { mutableStateOf("") }
    val passphrase = remember { mutableStateOf("") }
    // A non-null value marks the passphrase field as failed and is shown under it; typing in the
    // field clears it.
    val passphraseError = remember { mutableStateOf<String?>(null) }
    val shake = rememberShakeController()
    // These two fixed English texts are passed to the decode steps, which decide when each one is
    // shown.
    val unrecognizedMsg = "This file is not a character card this app can read."
    val wrongPassphraseMsg = "Wrong passphrase."

    // Keyed on bytes: a different file reruns detection, while recomposition alone does not.
    LaunchedEffect(bytes) {
        // The stored defaults seed the toggles before detection; the closure reads them once.
        stripHtml.value = SettingsManager.isCharacterHtmlStripEnabled()
        formatName.value = SettingsManager.isCharacterFormatNameEnabled()
        // The detect-and-decode step is built with every state it may write and then run with this
        // effect's coroutine scope as its argument, inside the effect.
        CharacterImportScreenDetectAndDecode(
            bytes, unrecognizedMsg, format, stripHtml, formatName, selected, wrongPassphraseMsg,
            characters, state, errorMessage,
        )(this)
    }

    Box(modifier) {
        when (state.value) {
            // Detection and the final save both show only a spinner, so no input is possible
            // during either.
            ImportState.DETECTING, ImportState.IMPORTING -> NokoLoadingBox()
            ImportState.PASSPHRASE -> Column(
                Modifier.fillMaxWidth().padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(16.dp),
            ) {
                Text("This file is encrypted. Enter its passphrase.", style = MaterialTheme.typography.bodyMedium)
                PassphraseField(
                    value = passphrase.value,
                    onValueChange = { passphrase.value = it; passphraseError.value = null },
                    label = "Passphrase",
                    shake = shake,
                    isError = passphraseError.value != null,
                    supportingText = passphraseError.value,
                )
                // The typed text is copied into a char array and the field is cleared before
                // decoding starts, so after a wrong passphrase it has to be typed again; the
                // decode step receives the array together with the shake controller and the error
                // state.
                Button(
                    onClick = {
                        val chars = passphrase.value.toCharArray()
                        passphrase.value = ""
                        scope.launch(
                            block = CharacterImportScreenDecodeWithPassphrase(
                                chars, wrongPassphraseMsg, shake, bytes, state, passphraseError, selected,
                                characters, errorMessage,
                            ),
                        )
                    },
                    enabled = passphrase.value.isNotEmpty(),
                    modifier = Modifier.fillMaxWidth(),
                ) { Text("Unlock") }
            }
            ImportState.PREVIEW -> Column(
                Modifier.fillMaxSize().padding(16.dp).verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                // The card toggles are left out for NOKC files. Changing a toggle updates the
                // switch and saves the default, but the list already shown is not decoded again.
                if (format.value != CharacterCodec.CharacterFormat.NOKC) {
                    SettingToggleRow(
                        title = "Strip HTML",
                        description = "Remove HTML tags from the card text (applies to the next import)",
                        checked = stripHtml.value,
                        onCheckedChange = { v ->
                            stripHtml.value = v
                            scope.launch(block = CharacterImportScreenSaveStripHtml(v))
                        },
                    )
                    SettingToggleRow(
                        title = "Format names",
                        description = "Tidy the capitalisation of character names (applies to the next import)",
                        checked = formatName.value,
                        onCheckedChange = { v ->
                            formatName.value = v
                            scope.launch(block = CharacterImportScreenSaveFormatName(v))
                        },
                    )
                }
                // Rows follow the order of characters, so the row index i is exactly the value
                // stored in selected.
                characters.value.forEachIndexed { i, c ->
                    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                        Checkbox(
                            checked = i in selected,
                            onCheckedChange = CharacterImportScreenCharacterCheckedChange(selected, i),
                        )
                        // Keyed on the character, so each avatar is decoded once rather than on
                        // every recomposition. Empty bytes skip decoding, and bytes that Skia
                        // cannot decode are caught by runCatching and give null, so that row
                        // simply has no image.
                        val bmp = remember(c) {
                            c.avatarBytes.takeIf { it.isNotEmpty() }?.let {
                                runCatching { SkiaImage.makeFromEncoded(it).toComposeImageBitmap() }.getOrNull()
                            }
                        }
                        if (bmp != null) {
                            Image(bmp, contentDescription = null, modifier = Modifier.size(48.dp).clip(CircleShape))
                        }
                        Column(Modifier.weight(1f)) {
                            Text(c.name, style = MaterialTheme.typography.titleMedium)
                            Text(
                                c.description,
                                style = MaterialTheme.typography.bodySmall,
                                maxLines = 2,
                                overflow = TextOverflow.Ellipsis,
                            )
                        }
                    }
                }
                // Import order follows the file, not the order of ticking. For example, if row 0
                // of three is unticked and then ticked again, selected is [1, 2, 0], and sorting
                // turns it back into [0, 1, 2] before the characters are picked.
                Button(
                    onClick = {
                        val picked = selected.toList().sorted().map { characters.value[it] }
                        state.value = ImportState.IMPORTING
                        scope.launch {
                            // Entries are saved one after another in the screen's scope. Each gets
                            // a fresh random UUID, which serves as both the entry id and the
                            // avatar's storage key.
                            picked.forEach { c ->
                                val id = Uuid.random().toString()
                                // A character without avatar bytes stores no file and gets a null
                                // avatarFileName.
                                val avatar = c.avatarBytes.takeIf { it.isNotEmpty() }?.let { AvatarStorage.saveBytes(it, id) }
                                // createdAt is read separately for each entry, so entries from one
                                // import can carry slightly different times.
                                SettingsManager.saveEntry(
                                    PersonaEntry(
                                        id = id,
                                        type = PersonaType.CHARACTER,
                                        name = c.name,
                                        description = c.description,
                                        personality = c.personality,
                                        scenario = c.scenario,
                                        greetingMessage = c.greetingMessage,
                                        exampleDialogue = c.exampleDialogue,
                                        alternateGreetings = c.alternateGreetings,
                                        requiredModifiers = c.requiredModifiers,
                                        blockedModifiers = c.blockedModifiers,
                                        avatarFileName = avatar,
                                        createdAt = Clock.System.now().toEpochMilliseconds(),
                                    ),
                                )
                            }
                            // Feedback and leaving the screen happen only after the last entry has
                            // been saved.
                            haptics.confirm()
                            onDone()
                        }
                    },
                    enabled = selected.isNotEmpty(),
                    modifier = Modifier.fillMaxWidth(),
                ) { Text("Import ${selected.size}") }
            }
            // Back here calls the same onDone as a finished import, which closes the screen.
            ImportState.ERROR -> Column(
                Modifier.fillMaxWidth().padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(16.dp),
            ) {
                Text(errorMessage.value, color = MaterialTheme.colorScheme.error)
                Button(onClick = onDone) { Text("Back") }
            }
        }
    }
}
