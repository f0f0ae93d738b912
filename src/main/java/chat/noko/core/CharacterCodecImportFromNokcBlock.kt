/*
 * Validates the .nokc header, splits out the salt, IV and ciphertext, decrypts with the passphrase
 * and parses the plaintext into characters. Header problems give Error, and decryption failures
 * give WrongPassphrase.
 */
package chat.noko.core

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope

/**
 * Reads an encrypted .nokc export (v2 format):
 * magic (4) | version (1) | salt (16) | iv (12) | ciphertext.
 */
internal class CharacterCodecImportFromNokcBlock(
    private val bytes: ByteArray,
    private val passphrase: CharArray,
) : suspend (CoroutineScope) -> CharacterCodec.ImportResult {
    override suspend fun invoke(scope: CoroutineScope): CharacterCodec.ImportResult {
        // Requires the 33 header bytes plus at least one byte of ciphertext.
        if (bytes.size < 34) {
            return CharacterCodec.ImportResult.Error("File is too small")
        }
        val magic = bytes.sliceArray(0..3)
        if (!magic.contentEquals(CharacterCodec.NOKC_MAGIC)) {
            return CharacterCodec.ImportResult.Error("Not a valid .nokc file")
        }
        val version = bytes[4]
        if (version != 0x02.toByte()) {
            return CharacterCodec.ImportResult.Error("Unsupported .nokc version")
        }
        val salt = bytes.sliceArray(5 until 21)
        val iv = bytes.sliceArray(21 until 33)
        val ciphertext = bytes.sliceArray(33 until bytes.size)

        // Any exception, including one caused by altered bytes, reports WrongPassphrase;
        // cancellation is rethrown so withContext still cancels.
        val plaintext = try {
            CharacterCodec.decrypt(passphrase, salt, iv, ciphertext)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            return CharacterCodec.ImportResult.WrongPassphrase
        }

        // Parsing sits outside the try, so exceptions here propagate to the caller.
        val characters = CharacterCodec.parseNokcPayload(plaintext.decodeToString())
        return CharacterCodec.ImportResult.Success(characters)
    }
}
