/*
 * Drives ExploreApi end to end against a StubServer started fresh for each test. setUp points
 * user.home at a scratch directory, starts the server and installs its URL as the release API
 * server, and tearDown signs out before stopping it. Each test signs in with devLogin and passes
 * the token from ensureFreshAccess to the calls that need one. One test walks a character through
 * submit, listing, detail, avatar fetch, download, the owner's list and deletion. The other checks
 * that refusals surface as ExploreApiException with the server's status, code and message.
 */
package chat.noko.core.api

import chat.noko.core.auth.AuthManager
import chat.noko.core.platform.NokoConfig
import chat.noko.model.ExploreSort
import chat.noko.stubs.StubServer
import java.nio.file.Files
import kotlin.test.AfterTest
import kotlin.test.BeforeTest
import kotlin.test.Test
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking

/** The Explore catalogue through [ExploreApi] against the server stand-in. */
class ExploreApiTest {
    private lateinit var stub: StubServer
    /**
     * Fixed avatar payload. The first test reads it back through fetchAvatarBytes and compares it
     * byte for byte, so any change to how uploads are stored or served shows up there.
     */
    private val image = byteArrayOf(0xFF.toByte(), 0xD8.toByte(), 1, 2, 3, 4, 0xFF.toByte(), 0xD9.toByte())

    @BeforeTest
    fun setUp() {
        // A new temporary home for each test keeps sign-in state written by one test out of the
        // next.
        System.setProperty("user.home", Files.createTempDirectory("noko-explore-test").toString())
        stub = StubServer.start()
        // Must follow start, because the config needs stub.url.
        NokoConfig.install(isDebug = false, releaseApiServer = stub.url)
    }

    @AfterTest
    fun tearDown() {
        // Sign out while the server is still running, then stop it.
        runBlocking { AuthManager.signOut() }
        stub.stop()
    }

    @Test
    fun submitListDetailDownloadMineDelete() = runBlocking<Unit> {
        AuthManager.devLogin("kai@example.com")
        val token = AuthManager.ensureFreshAccess()!!
        val api = ExploreApi.shared()
        // Uses the first tag of the first category, so the catalogue must offer at least one;
        // first() throws otherwise.
        val tag = api.tags().categories.first().tags.first().id

        val meta = SubmitMeta(name = "Mika", tagline = "A lighthouse keeper", altGreetings = listOf("Hey!"), tags = listOf(tag))
        val submitted = api.submit(token, meta, image, "image/jpeg")
        assertEquals("approved", submitted.status)

        val listed = api.list(ExploreSort.Recent, listOf(tag)).cards.single { it.id == submitted.id }
        assertEquals("A lighthouse keeper", listed.tagline)
        val detail = api.get(submitted.id)
        assertEquals(listOf("Hey!"), detail.altGreetings)
        assertContentEquals(image, api.fetchAvatarBytes(detail.avatar.full))

        val downloaded = api.download(token, submitted.id)
        assertEquals("Mika", downloaded.name)
        // Exactly one download has happened, so the Popular listing reports a count of 1.
        assertEquals(1L, api.list(ExploreSort.Popular).cards.single { it.id == submitted.id }.downloads)

        val mine = api.myCharacters(token).single()
        assertEquals(submitted.id, mine.id)
        assertEquals("approved", mine.status)

        api.deleteCharacter(token, submitted.id)
        assertTrue(api.myCharacters(token).isEmpty())
        assertTrue(api.list().cards.none { it.id == submitted.id })
        // Once deleted, the detail call fails with 404, and the server's text becomes the
        // exception message.
        val gone = assertFailsWith<ExploreApiException> { api.get(submitted.id) }
        assertEquals(404, gone.status)
        assertEquals("Not found", gone.message)
    }

    @Test
    fun refusalsCarryTheServersMessage() = runBlocking<Unit> {
        AuthManager.devLogin("kai@example.com")
        val owner = AuthManager.ensureFreshAccess()!!
        val api = ExploreApi.shared()
        val blank = assertFailsWith<ExploreApiException> { api.submit(owner, SubmitMeta(name = " "), image, "image/jpeg") }
        assertEquals(400, blank.status)
        assertEquals("A name is required", blank.message)

        val id = api.submit(owner, SubmitMeta(name = "Ren"), image, "image/png").id
        // Signing in as a second account replaces the current session, so the next token belongs
        // to someone who does not own the character.
        AuthManager.devLogin("lee@example.com")
        val other = AuthManager.ensureFreshAccess()!!
        val forbidden = assertFailsWith<ExploreApiException> { api.deleteCharacter(other, id) }
        assertEquals(403, forbidden.status)
        assertEquals("forbidden", forbidden.code)
        // A token the server does not recognise yields the sign-in-expired message, not a generic
        // failure.
        val expired = assertFailsWith<ExploreApiException> { api.report("bad-token", id, "spam") }
        assertEquals("Sign-in expired", expired.message)
    }
}
