/*
 * Exercises AuthManager against a StubServer started for each test. It signs in with devLogin and
 * changes server behaviour mid-test through stub.settings, such as the token lifetime and the
 * suspended accounts. Each test checks the published AuthState after its steps. The steps cover
 * nickname changes and their refusals, token rotation on refresh, refresh before use when expiry
 * is near, and sign-out spending the refresh token. They also cover how reactToAuthFailure turns a
 * 401 or a suspension into a kept session, SignedOut or Suspended. tearDown signs out after each
 * test so the next one starts signed out.
 */
package chat.noko.core.auth

import chat.noko.core.api.ApiClient
import chat.noko.core.api.ApiContext
import chat.noko.core.api.ApiException
import chat.noko.core.platform.NokoConfig
import chat.noko.stubs.StubServer
import java.nio.file.Files
import kotlin.test.AfterTest
import kotlin.test.BeforeTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertIs
import kotlin.test.assertNotEquals
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking

/** Sign-in, account and session upkeep through [AuthManager] against the server stand-in. */
class AuthManagerTest {
    private lateinit var stub: StubServer

    @BeforeTest
    fun setUp() {
        // Sealed session storage lives under ~/.noko: keep it in a scratch home.
        System.setProperty("user.home", Files.createTempDirectory("noko-auth-test").toString())
        stub = StubServer.start()
        NokoConfig.install(isDebug = false, releaseApiServer = stub.url)
    }

    @AfterTest
    fun tearDown() {
        runBlocking { AuthManager.signOut() }
        stub.stop()
    }

    @Test
    fun signInProfileAndNickname() = runBlocking<Unit> {
        val user = AuthManager.devLogin("mika@example.com")
        val state = AuthManager.state.value
        assertIs<AuthState.SignedIn>(state)
        assertEquals(user.id, state.user.id)

        val renamed = AuthManager.setNickname("mika_chan")
        assertEquals("mika_chan", renamed.nickname)
        AuthManager.refreshProfile()
        assertEquals("mika_chan", AuthManager.currentUser()?.nickname)

        // Another account cannot take the same nickname; the server's message reaches the caller.
        AuthManager.devLogin("ren@example.com")
        // The status, the error code and the server's message all travel on the AuthException.
        val taken = assertFailsWith<AuthException> { AuthManager.setNickname("mika_chan") }
        assertEquals(409, taken.httpStatus)
        assertEquals("nickname_taken", taken.errorCode)
        assertEquals("That nickname is already taken", taken.message)
        // A leading hyphen is refused as invalid input with 400.
        val invalid = assertFailsWith<AuthException> { AuthManager.setNickname("-bad") }
        assertEquals(400, invalid.httpStatus)
        // Neither refusal gave the second account the first account's nickname.
        assertNotEquals("mika_chan", AuthManager.currentUser()?.nickname)
    }

    @Test
    fun refreshRotatesTokensAndSignOutEndsTheSession() = runBlocking<Unit> {
        AuthManager.devLogin("aki@example.com")
        val firstAccess = AuthManager.currentAccessToken()
        val firstRefresh = AuthManager.currentRefreshToken()!!

        // Only tokens issued after this point get the 30 s lifetime; the refresh just below issues
        // one.
        stub.settings.accessTtlSeconds = 30
        assertTrue(AuthManager.refresh())
        val shortLived = AuthManager.currentAccessToken()
        assertNotEquals(firstAccess, shortLived)
        assertNotEquals(firstRefresh, AuthManager.currentRefreshToken())
        // Rotation: the old refresh token is spent.
        val spent = assertFailsWith<AuthException> { AuthApi(stub.url).refresh(firstRefresh) }
        assertTrue(spent.isUnauthorized)

        // A token with less life left than the 60 s leeway is refreshed before use.
        val fresh = AuthManager.ensureFreshAccess()
        assertNotEquals(shortLived, fresh)
        // ensureFreshAccess both returns the new token and stores it as current.
        assertEquals(AuthManager.currentAccessToken(), fresh)

        val lastRefresh = AuthManager.currentRefreshToken()!!
        AuthManager.signOut()
        assertEquals(AuthState.SignedOut, AuthManager.state.value)
        assertNull(AuthManager.currentUser())
        // Sign-out spends the refresh token on the server as well as clearing local state.
        assertFailsWith<AuthException> { AuthApi(stub.url).refresh(lastRefresh) }
    }

    @Test
    fun unauthorizedCallRefreshesOrSignsOutWhenTheSessionIsRevoked() = runBlocking<Unit> {
        AuthManager.devLogin("sora@example.com")
        // Built by hand, so the reaction is tested without a real failing call.
        val expired = ApiException("Session expired — sign in again", 401)
        // The session is still valid here: the failure is reported as SessionExpired, yet the
        // refresh succeeds and the user stays signed in.
        assertEquals(AuthFailureKind.SessionExpired, reactToAuthFailure(expired))
        assertIs<AuthState.SignedIn>(AuthManager.state.value)

        // Revoked from another device: the refresh is refused and the session is dropped.
        val current = AuthManager.listSessions().single { it.current }
        // Revoking the current session makes the next refresh fail, which is the case tested next.
        AuthManager.revokeSession(current.id)
        assertEquals(AuthFailureKind.SessionExpired, reactToAuthFailure(expired))
        assertEquals(AuthState.SignedOut, AuthManager.state.value)
    }

    @Test
    fun suspendedAccountEndsSuspendedWithTheServersReason() = runBlocking<Unit> {
        AuthManager.devLogin("yui@example.com")
        stub.settings.suspended["yui@example.com"] = "Spam in shared characters"
        // A signed-in call refused with account_suspended goes through the app's failure handling.
        val ctx = ApiContext.resolveFresh()
        ApiClient.configure(ctx.bearer, ctx.baseUrl)
        val refused = assertFailsWith<ApiException> { ApiClient.getModels() }
        assertEquals(AuthFailureKind.Suspended, reactToAuthFailure(refused))
        // The Suspended state carries the reason text set on the server.
        assertEquals(AuthState.Suspended("Spam in shared characters"), AuthManager.state.value)
        assertNull(AuthManager.currentUser())
        // Leaves the Suspended state before tearDown signs out.
        AuthManager.dismissSuspended()
    }
}
