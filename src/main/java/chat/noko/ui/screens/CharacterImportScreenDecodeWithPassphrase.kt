/*
 * Decodes an encrypted card with a typed passphrase and updates the import screen's shared state.
 * A wrong passphrase keeps the screen on the passphrase step, shows the message and shakes the
 * field. Any other result goes to applyImportResult.
 */
package chat.noko.ui.screens

import androidx.compose.runtime.snapshots.SnapshotStateList
import chat.noko.core.CharacterCodec
import chat.noko.ui.util.ShakeController
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class CharacterImportScreenDecodeWithPassphrase(
    private val passChars: CharArray,
    private val wrongPassphraseMsg: String,
    private val shake: ShakeController,
    private val bytes: ByteArray,
    private val stateDelegate: androidx.compose.runtime.MutableState<ImportState>,
    private val passphraseErrorDelegate: androidx.compose.runtime.MutableState<String?>,
    private val selected: SnapshotStateList<Int>,
    private val charactersDelegate: androidx.compose.runtime.MutableState<List<CharacterCodec.ImportedCharacter>>,
    private val errorMessageDelegate: androidx.compose.runtime.MutableState<String>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // Decoding runs on Dispatchers.Default, off the caller's thread. If the decoder throws,
        // the finally block still wipes the passphrase before the exception propagates.
        val result = try {
            withContext(Dispatchers.Default) {
                CharacterCodec.importFromNokc(bytes, passChars)
            }
        } finally {
            // Wipe the passphrase whether or not decoding succeeded
            passChars.fill('\u0000')
        }
        when (result) {
            is CharacterCodec.ImportResult.WrongPassphrase -> {
                // The state goes back to PASSPHRASE so the user can retry. passChars is already
                // zeroed, so a retry needs a new instance with fresh characters.
                stateDelegate.value = ImportState.PASSPHRASE
                passphraseErrorDelegate.value = wrongPassphraseMsg
                shake.reject()
            }
            else -> {
                applyImportResult(selected, wrongPassphraseMsg, charactersDelegate, stateDelegate, errorMessageDelegate, result)
            }
        }
    }
}
