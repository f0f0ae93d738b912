/*
 * Detects a character file's format from its leading bytes or JSON keys, turns PNG cards, JSON
 * cards and encrypted .nokc files into lists of ImportedCharacter, and writes .nokc exports. PNG
 * and JSON imports share parseObject and then fromCard or fromOtherService, and both finish in
 * tidy, which applies the name and HTML options; .nokc imports never pass through tidy. Encrypted
 * work is handed to the two Block classes, which run on Dispatchers.Default and call back into
 * encrypt, decrypt and parseNokcPayload. Nothing is kept between calls except constant patterns
 * and sizes.
 */
package chat.noko.core

import chat.noko.core.platform.requireAlgorithm
import chat.noko.model.ModifierConstraint
import chat.noko.model.NokcPayload
import chat.noko.model.PersonaEntry
import chat.noko.model.nokoJson
import dev.whyoleg.cryptography.BinarySize.Companion.bits
import dev.whyoleg.cryptography.DelicateCryptographyApi
import dev.whyoleg.cryptography.algorithms.AES
import dev.whyoleg.cryptography.algorithms.PBKDF2
import dev.whyoleg.cryptography.algorithms.SHA256
import kotlin.io.encoding.Base64
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull

/**
 * Character files: import of PNG cards, JSON cards (v1/v2 and the other service's export) and
 * passphrase-encrypted `.nokc` files; export of `.nokc`.
 */
object CharacterCodec {
    /** What a picked file holds. */
    enum class CharacterFormat { TAVERN_PNG, TAVERN_JSON, CHARACTER_AI_JSON, NOKC, UNKNOWN }

    /** One character read from a file; [avatarBytes] is empty when the file has no image. */
    data class ImportedCharacter(
        val name: String,
        val description: String,
        val personality: String,
        val scenario: String,
        val greetingMessage: String?,
        val exampleDialogue: String?,
        val alternateGreetings: List<String>,
        val avatarBytes: ByteArray,
        val requiredModifiers: List<ModifierConstraint> = emptyList(),
        val blockedModifiers: List<String> = emptyList(),
    )

    /** Outcome of an import. */
    sealed interface ImportResult {
        /**
         * The PNG and JSON paths always put exactly one character in this list, while a .nokc file
         * can yield any number.
         */
        data class Success(val characters: List<ImportedCharacter>) : ImportResult
        data class Error(val message: String) : ImportResult
        /**
         * Returned for any non-cancellation exception from decryption, so a wrong passphrase and
         * altered file bytes look the same to the caller.
         */
        data object WrongPassphrase : ImportResult
    }

    /**
     * The first four bytes of every .nokc file; detectFormat and the import block both check it,
     * and the export block writes it.
     */
    internal val NOKC_MAGIC: ByteArray = "NOKC".encodeToByteArray()

    /**
     * Compared against the first 8 bytes in detectFormat; pngTextChunk skips these same 8 bytes
     * without checking them.
     */
    private val PNG_SIGNATURE = byteArrayOf(
        0x89.toByte(), 0x50, 0x4E, 0x47, 0x0D, 0x0A, 0x1A, 0x0A,
    )
    /**
     * Iteration count for PBKDF2 in deriveKey; changing it derives a different key, so existing
     * .nokc files would fail to decrypt and report WrongPassphrase.
     */
    private const val PBKDF2_ITERATIONS = 210_000
    /**
     * Matches an opening or closing tag that starts with a letter, so text like "a < b" or "<3" is
     * kept; "<BOT>" also matches, which is why tidy replaces placeholders before stripping tags.
     */
    private val HTML_TAG = Regex("</?[a-zA-Z][^<>]*>")
    /**
     * Matches both {{char}} and <BOT> in any letter case, e.g. "{{CHAR}}" or "<bot>".
     */
    private val CHAR_PLACEHOLDER = Regex("\\{\\{char}}|<BOT>", RegexOption.IGNORE_CASE)

    /**
     * Checks run in order: .nokc magic, then PNG signature, then JSON; inputs shorter than 4 or 8
     * bytes skip those byte checks and go straight to JSON parsing.
     */
    fun detectFormat(bytes: ByteArray): CharacterFormat {
        if (bytes.size >= 4 && bytes.copyOfRange(0, 4).contentEquals(NOKC_MAGIC)) return CharacterFormat.NOKC
        if (bytes.size >= 8 && bytes.copyOfRange(0, 8).contentEquals(PNG_SIGNATURE)) return CharacterFormat.TAVERN_PNG
        val obj = parseObject(bytes) ?: return CharacterFormat.UNKNOWN
        return when {
            // A "character" object wins over card keys, so {"character":{...},"name":"x"} is
            // CHARACTER_AI_JSON; a v2 card is recognised by a "data" object even without a
            // top-level name.
            obj["character"] is JsonObject -> CharacterFormat.CHARACTER_AI_JSON
            "name" in obj || "first_mes" in obj || obj["data"] is JsonObject -> CharacterFormat.TAVERN_JSON
            else -> CharacterFormat.UNKNOWN
        }
    }

    /** Reads the card JSON (base64 in the `chara` text chunk) of a PNG; the image becomes the avatar. */
    fun importFromPng(bytes: ByteArray, stripHtml: Boolean, formatName: Boolean): ImportResult {
        // A missing chara chunk, a malformed chunk layout or an IEND before the chunk all end
        // here.
        val card = pngTextChunk(bytes, "chara") ?: return ImportResult.Error("No character data in this image")
        // Surrounding whitespace is trimmed first; any decoding exception becomes null and then an
        // Error.
        val decoded = runCatching { Base64.Default.decode(card.trim()) }.getOrNull()
            ?: return ImportResult.Error("Unreadable character data in this image")
        val obj = parseObject(decoded) ?: return ImportResult.Error("Unreadable character data in this image")
        // The whole PNG file is passed as the avatar; a card without a non-blank name gives the
        // no-name Error.
        val character = fromCard(obj, bytes) ?: return ImportResult.Error("The card has no name")
        return ImportResult.Success(listOf(tidy(character, stripHtml, formatName)))
    }

    /** Reads a v1/v2 card or the other service's JSON export. */
    fun importFromJson(bytes: ByteArray, stripHtml: Boolean, formatName: Boolean): ImportResult {
        val obj = parseObject(bytes) ?: return ImportResult.Error("Not a JSON character file")
        // A "character" object is tried first; when it lacks a usable name, the root is read as a
        // card instead, with an empty avatar.
        val character = (obj["character"] as? JsonObject)?.let(::fromOtherService) ?: fromCard(obj, ByteArray(0))
            ?: return ImportResult.Error("The card has no name")
        return ImportResult.Success(listOf(tidy(character, stripHtml, formatName)))
    }

    /**
     * The blocking key derivation and decryption run on Dispatchers.Default instead of the
     * caller's thread.
     */
    suspend fun importFromNokc(bytes: ByteArray, passphrase: CharArray): ImportResult =
        withContext(Dispatchers.Default, CharacterCodecImportFromNokcBlock(bytes, passphrase))

    /**
     * Avatar files are read and the payload encrypted on Dispatchers.Default inside the block.
     */
    suspend fun exportToNokcBytes(entries: List<PersonaEntry>, passphrase: CharArray): ByteArray =
        withContext(Dispatchers.Default, CharacterCodecExportToNokcBytesBlock(entries, passphrase))

    /** AES-GCM (128-bit tag) under a PBKDF2-HMAC-SHA256 key from [passphrase] and [salt]. */
    @OptIn(DelicateCryptographyApi::class)
    internal fun encrypt(passphrase: CharArray, salt: ByteArray, iv: ByteArray, plaintext: ByteArray): ByteArray =
        deriveKey(passphrase, salt).cipher().encryptWithIvBlocking(iv, plaintext)

    /** Reverses [encrypt]; throws when the passphrase is wrong or the data was changed. */
    @OptIn(DelicateCryptographyApi::class)
    internal fun decrypt(passphrase: CharArray, salt: ByteArray, iv: ByteArray, ciphertext: ByteArray): ByteArray =
        deriveKey(passphrase, salt).cipher().decryptWithIvBlocking(iv, ciphertext)

    /**
     * PBKDF2-HMAC-SHA256 yields 256 key bits, so the same passphrase and salt always give the same
     * AES-GCM key, which decrypt relies on.
     */
    private fun deriveKey(passphrase: CharArray, salt: ByteArray): AES.GCM.Key {
        // The passphrase is encoded as UTF-8 bytes; this byte copy is zeroed in the finally block
        // whether or not derivation succeeds.
        val secret = String(passphrase).encodeToByteArray()
        val keyBytes = try {
            requireAlgorithm(PBKDF2).secretDerivation(SHA256, PBKDF2_ITERATIONS, 256.bits, salt)
                .deriveSecretToByteArrayBlocking(secret)
        } finally {
            secret.fill(0)
        }
        // The raw key bytes are zeroed after decoding, including when decoding throws.
        try {
            return requireAlgorithm(AES.GCM).keyDecoder().decodeFromByteArrayBlocking(AES.Key.Format.RAW, keyBytes)
        } finally {
            keyBytes.fill(0)
        }
    }

    /**
     * Maps each stored entry to an ImportedCharacter, decoding the Base64 avatar or using an empty
     * array when absent; malformed JSON or Base64 throws rather than returning an Error.
     */
    internal fun parseNokcPayload(text: String): List<ImportedCharacter> =
        nokoJson.decodeFromString(NokcPayload.serializer(), text).characters.map { c ->
            val e = c.entry
            ImportedCharacter(
                name = e.name,
                description = e.description,
                personality = e.personality,
                scenario = e.scenario,
                greetingMessage = e.greetingMessage,
                exampleDialogue = e.exampleDialogue,
                alternateGreetings = e.alternateGreetings,
                avatarBytes = c.avatarBase64?.let { Base64.Default.decode(it) } ?: ByteArray(0),
                requiredModifiers = e.requiredModifiers,
                blockedModifiers = e.blockedModifiers,
            )
        }

    /**
     * A leading byte-order mark is stripped before parsing; invalid JSON or a root that is not an
     * object gives null.
     */
    private fun parseObject(bytes: ByteArray): JsonObject? =
        runCatching { nokoJson.parseToJsonElement(bytes.decodeToString().trimStart('\uFEFF')) as? JsonObject }.getOrNull()

    /**
     * Null for a missing key, a JSON null, an array or an object; numbers and booleans come back
     * as their text, e.g. 5 becomes "5".
     */
    private fun JsonObject.text(key: String): String? = (this[key] as? JsonPrimitive)?.contentOrNull

    /**
     * A null or non-array value gives an empty list; non-primitive and null elements are dropped,
     * so ["a", {}, null] gives ["a"].
     */
    private fun JsonElement?.texts(): List<String> =
        (this as? JsonArray)?.mapNotNull { (it as? JsonPrimitive)?.contentOrNull }.orEmpty()

    /** A v1 card (fields at the top) or v2 card (fields under `data`); null without a name. */
    private fun fromCard(root: JsonObject, avatar: ByteArray): ImportedCharacter? {
        // A "data" object, when present, replaces the root entirely, so any top-level fields of a
        // v2 card are ignored.
        val d = root["data"] as? JsonObject ?: root
        // A missing or blank name returns null, which callers report as the no-name Error.
        val name = d.text("name")?.takeIf { it.isNotBlank() } ?: return null
        // A blank greeting or example dialogue becomes null, while other missing fields become
        // empty strings.
        return ImportedCharacter(
            name = name,
            description = d.text("description").orEmpty(),
            personality = d.text("personality").orEmpty(),
            scenario = d.text("scenario").orEmpty(),
            greetingMessage = d.text("first_mes")?.takeIf { it.isNotBlank() },
            exampleDialogue = d.text("mes_example")?.takeIf { it.isNotBlank() },
            alternateGreetings = d["alternate_greetings"].texts(),
            avatarBytes = avatar,
        )
    }

    /** The other service's export: `{"character": {name, title, description, greeting, definition}}`. */
    private fun fromOtherService(c: JsonObject): ImportedCharacter? {
        // A missing or blank name returns null, which lets importFromJson fall back to reading the
        // root as a card.
        val name = c.text("name")?.takeIf { it.isNotBlank() } ?: return null
        // The description falls back to the title when it is missing or blank; personality,
        // scenario, alternate greetings and avatar are always empty here.
        return ImportedCharacter(
            name = name,
            description = c.text("description")?.takeIf { it.isNotBlank() } ?: c.text("title").orEmpty(),
            personality = "",
            scenario = "",
            greetingMessage = c.text("greeting")?.takeIf { it.isNotBlank() },
            exampleDialogue = c.text("definition")?.takeIf { it.isNotBlank() },
            alternateGreetings = emptyList(),
            avatarBytes = ByteArray(0),
        )
    }

    /** Applies the import policies: name placeholders and spacing, then HTML tags. */
    private fun tidy(c: ImportedCharacter, stripHtml: Boolean, formatName: Boolean): ImportedCharacter {
        // Collapses whitespace runs and trims, e.g. "  Ann \n Lee " becomes "Ann Lee"; this
        // normalised name is what the placeholders receive.
        val name = if (formatName) c.name.trim().split(Regex("\\s+")).joinToString(" ") else c.name
        fun clean(s: String): String {
            // Placeholders are replaced before tags are stripped because HTML_TAG also matches
            // "<BOT>"; with formatName off and stripHtml on, "<BOT>" is simply deleted.
            var out = if (formatName) CHAR_PLACEHOLDER.replace(s, name) else s
            if (stripHtml) out = HTML_TAG.replace(out, "")
            return out
        }
        // The name loses its tags only after clean has used it, so "<b>Ann</b>" becomes "Ann", and
        // filled placeholders lose the same tags through clean's own stripping.
        return c.copy(
            name = if (stripHtml) HTML_TAG.replace(name, "").trim() else name,
            description = clean(c.description),
            personality = clean(c.personality),
            scenario = clean(c.scenario),
            greetingMessage = c.greetingMessage?.let(::clean),
            exampleDialogue = c.exampleDialogue?.let(::clean),
            alternateGreetings = c.alternateGreetings.map(::clean),
        )
    }

    /** The text of the first PNG `tEXt` chunk with [keyword], or null. */
    private fun pngTextChunk(bytes: ByteArray, keyword: String): String? {
        // Starts after the 8-byte signature; each chunk is a 4-byte big-endian length, a 4-byte
        // type, the data and a 4-byte CRC.
        var pos = 8
        // Requires room for the 12 fixed bytes of the next chunk; fewer trailing bytes end the
        // search with null.
        while (pos + 12 <= bytes.size) {
            val len = ((bytes[pos].toInt() and 0xFF) shl 24) or ((bytes[pos + 1].toInt() and 0xFF) shl 16) or
                ((bytes[pos + 2].toInt() and 0xFF) shl 8) or (bytes[pos + 3].toInt() and 0xFF)
            // A length with the top bit set reads as negative, and a chunk running past the array
            // end stops the scan; both return null rather than throwing.
            if (len < 0 || pos + 12 + len > bytes.size) return null
            val type = bytes.decodeToString(pos + 4, pos + 8)
            if (type == "tEXt") {
                val data = bytes.copyOfRange(pos + 8, pos + 8 + len)
                val sep = data.indexOf(0)
                // The keyword is the bytes before the first zero byte; an empty keyword (sep 0) or
                // no zero byte (sep -1) never matches.
                if (sep > 0 && data.decodeToString(0, sep) == keyword) {
                    // The text after the separator is decoded as ISO-8859-1, one char per byte.
                    return String(data, sep + 1, data.size - sep - 1, Charsets.ISO_8859_1)
                }
            }
            // IEND ends the scan even if more bytes follow it.
            if (type == "IEND") return null
            // Advances by the length plus 12, e.g. a chunk with len 20 at pos 33 moves the scan to
            // 65.
            pos += 12 + len
        }
        return null
    }
}
