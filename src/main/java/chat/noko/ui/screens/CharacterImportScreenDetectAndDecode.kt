/*
 * Chooses how to decode a loaded card from its detected format and drives the import screen state.
 * PNG and both JSON formats are decoded right away with the current strip-HTML and format-name
 * settings, and the result goes to applyImportResult. Encrypted cards move to the passphrase step,
 * and unrecognized data shows an error.
 */
package chat.noko.ui.screens

import androidx.compose.runtime.snapshots.SnapshotStateList
import chat.noko.core.CharacterCodec
import kotlinx.coroutines.CoroutineScope

internal class CharacterImportScreenDetectAndDecode(
    private val bytes: ByteArray,
    private val unrecognizedMsg: String,
    private val formatDelegate: androidx.compose.runtime.MutableState<CharacterCodec.CharacterFormat>,
    private val stripHtmlDelegate: androidx.compose.runtime.MutableState<Boolean>,
    private val formatNameDelegate: androidx.compose.runtime.MutableState<Boolean>,
    private val selected: SnapshotStateList<Int>,
    private val wrongPassphraseMsg: String,
    private val charactersDelegate: androidx.compose.runtime.MutableState<List<CharacterCodec.ImportedCharacter>>,
    private val stateDelegate: androidx.compose.runtime.MutableState<ImportState>,
    private val errorMessageDelegate: androidx.compose.runtime.MutableState<String>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // The detected format is written to shared state before branching, so the screen can read
        // it even when no decoding happens here.
        formatDelegate.value = CharacterCodec.detectFormat(bytes)
        when (formatDelegate.value) {
            // Unlike the passphrase path, this decode runs in the caller's context with no
            // dispatcher switch.
            CharacterCodec.CharacterFormat.TAVERN_PNG ->
                applyImportResult(selected, wrongPassphraseMsg, charactersDelegate, stateDelegate, errorMessageDelegate, CharacterCodec.importFromPng(bytes, stripHtmlDelegate.value, formatNameDelegate.value))
            CharacterCodec.CharacterFormat.TAVERN_JSON,
            CharacterCodec.CharacterFormat.CHARACTER_AI_JSON ->
                applyImportResult(selected, wrongPassphraseMsg, charactersDelegate, stateDelegate, errorMessageDelegate, CharacterCodec.importFromJson(bytes, stripHtmlDelegate.value, formatNameDelegate.value))
            // Encrypted cards need a passphrase before they can be decoded
            CharacterCodec.CharacterFormat.NOKC -> {
                stateDelegate.value = ImportState.PASSPHRASE
            }
            // Unknown data leaves the character list and selection as they are and sets only the
            // error text and state.
            CharacterCodec.CharacterFormat.UNKNOWN -> {
                errorMessageDelegate.value = unrecognizedMsg
                stateDelegate.value = ImportState.ERROR
            }
        }
    }
}
