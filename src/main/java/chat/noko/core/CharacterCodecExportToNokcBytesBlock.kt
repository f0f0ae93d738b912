/*
 * Serialises the given entries with their avatar images inlined as Base64, encrypts the JSON under
 * the passphrase with a fresh salt and IV, and prepends the .nokc header.
 * CharacterCodec.exportToNokcBytes runs it on Dispatchers.Default, and
 * CharacterCodecImportFromNokcBlock reads the same layout back.
 */
package chat.noko.core

import chat.noko.core.platform.AppPaths
import chat.noko.core.platform.secureRandomBytes
import chat.noko.model.NokcCharacter
import chat.noko.model.NokcPayload
import chat.noko.model.PersonaEntry
import chat.noko.model.nokoJson
import kotlin.io.encoding.Base64
import kotlin.io.encoding.ExperimentalEncodingApi
import kotlinx.coroutines.CoroutineScope

/**
 * Builds an encrypted .nokc export (v2 format):
 * magic (4) | version (1) | salt (16) | iv (12) | ciphertext.
 */
@OptIn(ExperimentalEncodingApi::class)
internal class CharacterCodecExportToNokcBytesBlock(
    private val entries: List<PersonaEntry>,
    private val passphrase: CharArray,
) : suspend (CoroutineScope) -> ByteArray {
    override suspend fun invoke(scope: CoroutineScope): ByteArray {
        val nokcCharacters = entries.map { entry ->
            val avatarBase64 = entry.avatarFileName?.let { fileName ->
                val path = AvatarStorage.getPath(fileName)
                // An avatar file name whose file is missing from disk exports as no image rather
                // than failing.
                if (AppPaths.fileSystem.exists(path)) {
                    Base64.Default.encode(AppPaths.fileSystem.read(path) { readByteArray() })
                } else null
            }
            // The file name is cleared, so only the inlined image travels with the entry.
            NokcCharacter(entry = entry.copy(avatarFileName = null), avatarBase64 = avatarBase64)
        }

        val payload = NokcPayload(characters = nokcCharacters)
        val plaintext = nokoJson.encodeToString(payload).encodeToByteArray()

        // A new random salt and IV are drawn on every export, so exporting the same entries twice
        // gives different bytes.
        val salt = secureRandomBytes(16)
        val iv = secureRandomBytes(12)
        val ciphertext = CharacterCodec.encrypt(passphrase, salt, iv, plaintext)

        // The header is 33 bytes: magic 4 + version 1 + salt 16 + IV 12; the offsets 5, 21 and 33
        // below follow from it.
        val out = ByteArray(33 + ciphertext.size)
        CharacterCodec.NOKC_MAGIC.copyInto(out, 0)
        out[4] = 0x02
        salt.copyInto(out, 5)
        iv.copyInto(out, 21)
        ciphertext.copyInto(out, 33)

        return out
    }
}
