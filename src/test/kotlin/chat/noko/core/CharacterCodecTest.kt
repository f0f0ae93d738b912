/*
 * Checks CharacterCodec on three kinds of input: passphrase-sealed .nokc exports, plain JSON
 * character cards and PNG images that carry a card. Each test first asks detectFormat what the
 * bytes are, then calls the matching import function and unwraps its ImportResult. The JSON card
 * text is shared, so the PNG test, which hides it base64-encoded inside a tEXt chunk, must come
 * out with the same tidied name as the JSON test.
 */
package chat.noko.core

import chat.noko.core.CharacterCodec.CharacterFormat
import chat.noko.core.CharacterCodec.ImportResult
import chat.noko.model.ModifierConstraint
import chat.noko.model.PersonaEntry
import chat.noko.model.PersonaType
import java.io.ByteArrayOutputStream
import java.nio.file.Files
import java.util.Base64
import java.util.zip.CRC32
import kotlin.test.BeforeTest
import kotlin.test.Test
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlinx.coroutines.runBlocking

/** Character files through [CharacterCodec]: `.nokc` export/import and plain card imports. */
class CharacterCodecTest {
    @BeforeTest
    fun setUp() {
        // Every test gets a new temporary home folder, so files written under it, such as the
        // avatar saved below, start from nothing.
        System.setProperty("user.home", Files.createTempDirectory("noko-codec-test").toString())
    }

    @Test
    fun nokcExportImportsBackWithItsPassphraseOnly() = runBlocking<Unit> {
        val avatar = byteArrayOf(1, 2, 3, 4, 5)
        // The avatar file name comes from AvatarStorage.saveBytes, and the import is expected to
        // return the same five bytes, so the export has to carry the avatar's content and not only
        // its name.
        val entry = PersonaEntry(
            id = "c-9",
            type = PersonaType.CHARACTER,
            name = "Yuki",
            description = "A snow spirit",
            greetingMessage = "Brr!",
            alternateGreetings = listOf("Hello again"),
            requiredModifiers = listOf(ModifierConstraint("reply_length", "short")),
            avatarFileName = AvatarStorage.saveBytes(avatar, "c-9"),
        )
        val bytes = CharacterCodec.exportToNokcBytes(listOf(entry), "correct horse".toCharArray())
        assertEquals(CharacterFormat.NOKC, CharacterCodec.detectFormat(bytes))

        val ok = assertIs<ImportResult.Success>(CharacterCodec.importFromNokc(bytes, "correct horse".toCharArray()))
        val c = ok.characters.single()
        assertEquals("Yuki", c.name)
        assertEquals("Brr!", c.greetingMessage)
        assertEquals(listOf("Hello again"), c.alternateGreetings)
        assertEquals(entry.requiredModifiers, c.requiredModifiers)
        assertContentEquals(avatar, c.avatarBytes)

        // A wrong passphrase gives the WrongPassphrase object, while the same file cut to its
        // first 20 bytes gives Error even with the right passphrase, so a damaged file is reported
        // apart from a bad passphrase.
        assertEquals(ImportResult.WrongPassphrase, CharacterCodec.importFromNokc(bytes, "wrong".toCharArray()))
        assertIs<ImportResult.Error>(CharacterCodec.importFromNokc(bytes.copyOf(20), "correct horse".toCharArray()))
    }

    private val cardJson = """
        {"spec":"chara_card_v2","data":{"name":"  Luna   Moth ","description":"<b>Quiet</b> {{char}} of the night",
         "personality":"shy","scenario":"a garden","first_mes":"Hello, {{user}}.","mes_example":"",
         "alternate_greetings":["Oh, you again."]}}
    """.trimIndent()

    @Test
    fun plainJsonCardImportsWithThePolicies() {
        val bytes = cardJson.encodeToByteArray()
        assertEquals(CharacterFormat.TAVERN_JSON, CharacterCodec.detectFormat(bytes))

        // With both policies on, "  Luna   Moth " is trimmed and its inner run of spaces collapsed
        // to "Luna Moth". The <b> tags are dropped from the description and {{char}} becomes that
        // name, while {{user}} in the greeting is kept as written.
        val tidy = assertIs<ImportResult.Success>(CharacterCodec.importFromJson(bytes, stripHtml = true, formatName = true))
            .characters.single()
        assertEquals("Luna Moth", tidy.name)
        assertEquals("Quiet Luna Moth of the night", tidy.description)
        assertEquals("Hello, {{user}}.", tidy.greetingMessage)
        // An empty mes_example comes back as null, and a JSON card has no image, so its avatar is
        // an empty array.
        assertEquals(null, tidy.exampleDialogue)
        assertEquals(listOf("Oh, you again."), tidy.alternateGreetings)
        assertEquals(0, tidy.avatarBytes.size)

        val raw = assertIs<ImportResult.Success>(CharacterCodec.importFromJson(bytes, stripHtml = false, formatName = false))
            .characters.single()
        assertEquals("<b>Quiet</b> {{char}} of the night", raw.description)

        assertEquals(CharacterFormat.UNKNOWN, CharacterCodec.detectFormat("""{"foo":1}""".encodeToByteArray()))
    }

    @Test
    fun pngCardImportsWithTheImageAsAvatar() {
        val png = pngWithText("chara", Base64.getEncoder().encodeToString(cardJson.encodeToByteArray()))
        assertEquals(CharacterFormat.TAVERN_PNG, CharacterCodec.detectFormat(png))

        val c = assertIs<ImportResult.Success>(CharacterCodec.importFromPng(png, stripHtml = true, formatName = true))
            .characters.single()
        assertEquals("Luna Moth", c.name)
        assertContentEquals(png, c.avatarBytes)

        // A PNG whose only text chunk has a keyword other than chara is not taken for a card and
        // gives Error.
        assertIs<ImportResult.Error>(CharacterCodec.importFromPng(pngWithText("Comment", "hi"), true, true))
    }

    /** A minimal PNG (signature, IHDR, one tEXt chunk, IEND). */
    private fun pngWithText(keyword: String, text: String): ByteArray {
        val out = ByteArrayOutputStream()
        out.write(byteArrayOf(0x89.toByte(), 0x50, 0x4E, 0x47, 0x0D, 0x0A, 0x1A, 0x0A))
        // Each chunk is a four-byte big-endian data length, the four-letter type, the data, and a
        // CRC-32 over type and data, as the PNG format lays out. Shifting right by 24, 16, 8 and 0
        // and keeping the low byte gives big-endian order, so a 13-byte IHDR starts with 0, 0, 0,
        // 13.
        fun chunk(type: String, data: ByteArray) {
            val len = data.size
            out.write(byteArrayOf((len ushr 24).toByte(), (len ushr 16).toByte(), (len ushr 8).toByte(), len.toByte()))
            val body = type.encodeToByteArray() + data
            out.write(body)
            val crc = CRC32().apply { update(body) }.value.toInt()
            out.write(byteArrayOf((crc ushr 24).toByte(), (crc ushr 16).toByte(), (crc ushr 8).toByte(), crc.toByte()))
        }
        chunk("IHDR", byteArrayOf(0, 0, 0, 1, 0, 0, 0, 1, 8, 0, 0, 0, 0))
        chunk("tEXt", keyword.encodeToByteArray() + byteArrayOf(0) + text.toByteArray(Charsets.ISO_8859_1))
        chunk("IEND", ByteArray(0))
        return out.toByteArray()
    }
}
