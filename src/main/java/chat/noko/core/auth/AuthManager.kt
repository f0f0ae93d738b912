package chat.noko.core.auth

import chat.noko.core.SettingsManager
import chat.noko.core.platform.NokoConfig
import chat.noko.core.platform.SecureStorage
import chat.noko.core.platform.rebuildSealKey
import chat.noko.model.nokoJson
import chat.noko.model.api.AppVersionManifest
import kotlin.io.encoding.Base64
import kotlin.time.Clock
import kotlin.time.Instant
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.Serializable

/**
 * Process-wide authentication singleton. Owns the persisted session and
 * exposes a single source of truth for the UI (`state`).
 */
object AuthManager {
    private const val KEY_AUTH_SESSION_SEALED = "noko_auth_session_v2"
    /** Seal label for the auth session seal key. */
    private const val SEAL_LABEL_AUTH = "auth_session_v1"
    private val mutex = Mutex()

    private var api: AuthApi? = null
    private var baseUrl: String = ""
    private var session: Session? = null

    private val _state = MutableStateFlow<AuthState>(AuthState.Loading)
    val state: StateFlow<AuthState> = _state.asStateFlow()

    private data class UsageCacheEntry(
        val snapshot: UsageSnapshot,
        val fetchedAtMs: Long,
    )

    /** Single source of truth for the last-fetched usage snapshot. */
    private val _usage = MutableStateFlow<UsageSnapshot?>(null)
    val usage: StateFlow<UsageSnapshot?> = _usage.asStateFlow()

    suspend fun init() {
        baseUrl = NokoConfig.apiServerBase
        api = AuthApi(baseUrl)
        session = loadSession()
        _state.value = session?.let { AuthState.SignedIn(it.user, it.tokens.access_token) }
            ?: AuthState.SignedOut
    }

    suspend fun markSuspended(reason: String? = null) {
        mutex.withLock {
            clearSessionLocked()
            _state.value = AuthState.Suspended(reason)
        }
    }

    fun dismissSuspended() {
        // This only leaves Suspended; any other state is left unchanged.
        if (_state.value is AuthState.Suspended) _state.value = AuthState.SignedOut
    }

    fun currentUser(): AuthUser? = session?.user
    fun currentAccessToken(): String? = session?.tokens?.access_token
    fun currentRefreshToken(): String? = session?.tokens?.refresh_token

    /**
     * Ensures the access token has at least [refreshLeewaySeconds] of life left,
     * refreshing it via the refresh token ahead of expiry. Returns the
     * (possibly refreshed) access token, or null if no session exists or the
     * refresh did not succeed.
     */
    suspend fun ensureFreshAccess(refreshLeewaySeconds: Long = 60): String? {
        val current = session ?: return null
        val exp = runCatching { Instant.parse(current.tokens.access_expires_at) }.getOrNull()
        val now = Clock.System.now()
        // The token counts as valid only if it parses and has at least the leeway left. With the
        // default 60, a token expiring in 45 seconds is refreshed now. An unparsable expiry always
        // forces a refresh.
        val stillValid = exp != null && exp > now &&
            (exp - now).inWholeSeconds >= refreshLeewaySeconds
        if (!stillValid) {
            try {
                val refreshed = refresh()
                if (!refreshed) return null
            } catch (e: AuthException) {
                // An unauthorized refresh has already cleared the session in refresh(), so it maps
                // to null here; any other failure still reaches the caller.
                if (e.isUnauthorized) return null
                throw e
            }
        }
        return session?.tokens?.access_token
    }

    private suspend fun requireToken(): String =
        ensureFreshAccess() ?: throw AuthException("Sign-in expired", 401)

    private suspend fun mutateUser(transform: suspend (String) -> AuthUser): AuthUser {
        // This check comes first so a missing session fails with "Not signed in" rather than the
        // expiry message.
        if (session == null) throw AuthException("Not signed in", 401)
        val token = requireToken()
        val updated = transform(token)
        // The tokens are read again after the transform because a refresh or sign-out may have
        // happened during the call; if the session is gone, the result is not stored.
        val tokens = session?.tokens ?: throw AuthException("Sign-in expired", 401)
        store(Session(updated, tokens))
        return updated
    }

    suspend fun passkeySignupBegin(nickname: String): SignupBeginResult {
        return requireApi().passkeySignupBegin(nickname)
    }

    suspend fun passkeySignupFinish(signupId: String, attestationJson: String): AuthUser {
        val res = requireApi().passkeySignupFinish(signupId, attestationJson)
        store(Session(res.user, res.tokens))
        return res.user
    }

    suspend fun passkeySignupCancel(signupId: String) {
        requireApi().passkeySignupCancel(signupId)
    }

    suspend fun uploadAvatar(bytes: ByteArray, contentType: String): AuthUser =
        mutateUser(AuthManagerUploadAvatarBlock(bytes, contentType))

    suspend fun fetchAppVersion(): AppVersionManifest = requireApi().appVersion()

    suspend fun fetchUsage(force: Boolean = false): UsageSnapshot {
        val token = requireToken()
        // The timestamp is taken before the request, so the TTL counts from when the fetch
        // started.
        val now = Clock.System.now().toEpochMilliseconds()
        // Without force, a snapshot younger than 20,000 ms is returned without a request. For
        // example, a fetch at t=0 is reused until t=19,999.
        if (!force) usageCache?.let { cache ->
            if (now - cache.fetchedAtMs < USAGE_CACHE_TTL_MS) return cache.snapshot
        }
        val fresh = requireApi().fetchUsage(token)
        usageCache = UsageCacheEntry(fresh, now)
        _usage.value = fresh
        return fresh
    }

    /**
     * Debug-only hook: publishes a given usage snapshot to [_usage] so
     * usage-gated UI can be exercised on demand. No-op outside debug builds.
     */
    fun debugForceUsage(snapshot: UsageSnapshot) {
        if (!NokoConfig.isDebug) return
        usageCache = UsageCacheEntry(snapshot, Clock.System.now().toEpochMilliseconds())
        _usage.value = snapshot
    }

    /**
     * Debug-only hook: force-fetches /v1/usage, replacing a snapshot set by [debugForceUsage].
     * No-op outside debug builds; a failed fetch keeps the current snapshot.
     */
    suspend fun debugRestoreUsage() {
        if (!NokoConfig.isDebug) return
        runCatching { fetchUsage(force = true) }
    }

    suspend fun refreshProfile() {
        val token = ensureFreshAccess() ?: return
        val fresh = requireApi().getMe(token)
        val tokens = session?.tokens ?: return
        store(Session(fresh, tokens))
    }

    suspend fun verifyApplePurchase(signedTransaction: String) {
        val token = requireToken()
        requireApi().verifyApplePurchase(token, signedTransaction)
        // A purchase can change the user profile, so it is re-fetched; if the session expired
        // meanwhile, this returns quietly.
        refreshProfile()
    }

    suspend fun verifyAppleCredit(signedTransaction: String) {
        val token = requireToken()
        requireApi().verifyAppleCredit(token, signedTransaction)
        // Credits change usage rather than the profile, so this forces a fresh usage fetch past
        // the cache.
        fetchUsage(true)
    }

    suspend fun verifyGooglePurchase(purchaseToken: String, productId: String) {
        val token = requireToken()
        requireApi().verifyGooglePurchase(token, purchaseToken, productId)
        refreshProfile()
    }

    suspend fun verifyGoogleCredit(purchaseToken: String, productId: String) {
        val token = requireToken()
        requireApi().verifyGoogleCredit(token, purchaseToken, productId)
        fetchUsage(true)
    }

    /** Returns the registration challenge for a new passkey of the signed-in user. */
    suspend fun passkeyRegisterBegin(): String {
        val token = requireToken()
        return requireApi().passkeyRegisterBegin(token)
    }

    /** Completes the registration with the attestation JSON. */
    suspend fun passkeyRegisterFinish(attestationJson: String) {
        val token = requireToken()
        requireApi().passkeyRegisterFinish(token, attestationJson)
    }

    /** Starts a passkey bridge session for the signed-in user. */
    suspend fun passkeyBridgeStart(): PasskeyBridgeStart {
        val token = requireToken()
        return requireApi().passkeyBridgeStart(token)
    }

    /** Server-side session list. */
    suspend fun listSessions(): List<SessionInfo> {
        val token = requireToken()
        return requireApi().listSessions(token)
    }

    /** Revokes a single server session. */
    suspend fun revokeSession(id: String) {
        val token = requireToken()
        requireApi().revokeSession(token, id)
    }

    /** Stored passkey credentials for management display. */
    suspend fun listPasskeys(): List<PasskeyInfo> {
        val token = requireToken()
        return requireApi().listPasskeys(token)
    }

    suspend fun deletePasskey(id: String) {
        val token = requireToken()
        requireApi().deletePasskey(token, id)
    }

    /**
     * Permanently deletes the account on the server, then drops the local session.
     */
    suspend fun deleteAccount() {
        val token = requireToken()
        // The local session is cleared only after the server deletion succeeds; if deletion
        // throws, the user stays signed in.
        requireApi().deleteAccount(token)
        // Drop local session.
        mutex.withLock { clearSessionLocked() }
    }

    // ─── Device link ────────────────────────────────────────────

    /** Fresh device-link session: a new user/device code pair. */
    suspend fun deviceStart(): DeviceStartResult = requireApi().deviceStart()

    /**
     * One poll tick. On `status == "approved"` with user and tokens present,
     * the returned session is persisted (mirrors [passkeySignupFinish]).
     * Any other status stores nothing.
     */
    suspend fun devicePoll(deviceCode: String): DevicePollResult {
        val result = requireApi().devicePoll(deviceCode)
        val user = result.user
        val tokens = result.tokens
        // The session is stored only when the status is "approved" and both user and tokens are
        // present.
        if (result.status == "approved" && user != null && tokens != null) {
            store(Session(user, tokens))
        }
        return result
    }

    /** Signed-in side: details of the device link awaiting authorization. */
    suspend fun deviceLinkInfo(userCode: String): DeviceLinkInfo {
        val token = requireToken()
        return requireApi().deviceInfo(token, userCode)
    }

    suspend fun approveDeviceLink(userCode: String) {
        val token = requireToken()
        requireApi().deviceApprove(token, userCode)
    }

    suspend fun denyDeviceLink(userCode: String) {
        val token = requireToken()
        requireApi().deviceDeny(token, userCode)
    }

    /** Drops the cached usage snapshot. */
    fun invalidateUsageCache() {
        usageCache = null
    }

    /** Cached fetch result if still within TTL, else null. Synchronous, no I/O. */
    fun cachedUsage(): UsageSnapshot? {
        val entry = usageCache ?: return null
        val now = Clock.System.now().toEpochMilliseconds()
        return if (now - entry.fetchedAtMs < USAGE_CACHE_TTL_MS) entry.snapshot else null
    }

    private var usageCache: UsageCacheEntry? = null

    suspend fun deleteAvatar(): AuthUser = mutateUser(AuthManagerDeleteAvatarBlock())

    suspend fun passkeyLoginBegin(): String {
        return requireApi().passkeyLoginBegin()
    }

    suspend fun passkeyLoginFinish(assertionJson: String): AuthUser {
        val res = requireApi().passkeyLoginFinish(assertionJson)
        store(Session(res.user, res.tokens))
        return res.user
    }

    /** Development quick-login by handle. */
    suspend fun devLogin(handle: String): AuthUser {
        val res = requireApi().devLogin(handle)
        store(Session(res.user, res.tokens))
        return res.user
    }

    suspend fun setNickname(nickname: String): AuthUser = mutateUser(AuthManagerSetNicknameBlock(nickname))

    suspend fun refresh(): Boolean {
        // The refresh token is read before taking the lock so it can be compared inside it; only
        // the first of several concurrent callers actually calls the server.
        val rt = session?.tokens?.refresh_token ?: return false
        return mutex.withLock {
            val current = session?.tokens?.refresh_token ?: return@withLock false
            // Another caller already rotated the refresh token while this one waited on the mutex,
            // so the session already holds newer tokens and a second refresh call is skipped.
            if (current != rt) return@withLock true
            try {
                val fresh = requireApi().refresh(current)
                val existing = session?.user ?: return@withLock false
                store(Session(existing, fresh))
                true
            } catch (e: AuthException) {
                // Only a 401 wipes the local session; other failures keep it and rethrow, so a
                // later attempt can still refresh.
                if (e.isUnauthorized) clearSessionLocked()
                throw e
            }
        }
    }

    suspend fun signOut() {
        val rt = session?.tokens?.refresh_token
        // The server logout is best-effort; local state is cleared even if it fails or no refresh
        // token exists.
        if (rt != null) runCatching { requireApi().logout(rt) }
        mutex.withLock { clearSessionLocked() }
    }

    // ─── Internals ──────────────────────────────────────────────

    @Serializable
    private data class Session(val user: AuthUser, val tokens: TokenBundle)

    private suspend fun loadSession(): Session? {
        /**
         * No stored blob means signed out. Any decode, unseal or parse failure below also yields
         * null instead of throwing.
         */
        val sealedB64 = SecureStorage.getString(KEY_AUTH_SESSION_SEALED) ?: return null
        return try {
            val sealed = Base64.Default.decode(sealedB64)
            val plain = SecureStorage.unseal(SEAL_LABEL_AUTH, sealed)
            try {
                nokoJson.decodeFromString(Session.serializer(), plain.decodeToString())
            } finally {
                // The decrypted bytes are zeroed whether parsing succeeds or throws.
                plain.fill(0)
            }
        } catch (_: Throwable) {
            // Tampered blob / seal-key change / corrupt JSON — treat as signed out.
            null
        }
    }

    private suspend fun persistSealed(s: Session) {
        val plain = nokoJson.encodeToString(Session.serializer(), s).encodeToByteArray()
        try {
            val sealed = SecureStorage.seal(SEAL_LABEL_AUTH, plain)
            SecureStorage.putString(KEY_AUTH_SESSION_SEALED, Base64.Default.encode(sealed))
        } finally {
            plain.fill(0)
        }
    }

    /**
     * Rebuilds the auth-session seal key, optionally biometric-bound, and
     * reseals the in-memory session under the new key via [persistSealed].
     */
    suspend fun applyBiometricBinding(enabled: Boolean) {
        // The session is captured before the key rebuild, since the old sealed blob cannot be
        // opened under the new key and must be written again.
        val current = session
        // If no session exists, only the key is rebuilt and nothing is resealed.
        rebuildSealKey(SEAL_LABEL_AUTH, enabled, enabled)
        if (current != null) persistSealed(current)
    }

    /** Drop session, cache and sealed blob from disk. Caller MUST hold [mutex]. */
    private suspend fun clearSessionLocked() {
        // The blob is removed first, so a crash after this point cannot restore the session on the
        // next launch.
        SecureStorage.remove(KEY_AUTH_SESSION_SEALED)
        session = null
        usageCache = null
        _usage.value = null
        _state.value = AuthState.SignedOut
        // Reset the biometric setting and the seal key along with the session.
        runCatching { SettingsManager.setBiometricAuth(false) }
        runCatching { rebuildSealKey(SEAL_LABEL_AUTH, false, false) }
    }

    private suspend fun store(s: Session) {
        // The cached usage is dropped only when the user id changes, so a token refresh for the
        // same user keeps the snapshot.
        if (session?.user?.id != s.user.id) {
            usageCache = null
            _usage.value = null
        }
        // Memory is updated before the sealed write, so a failed persist still leaves the
        // in-memory session and the state unchanged.
        session = s
        persistSealed(s)
        // The state is published last, after the sealed write has returned.
        _state.value = AuthState.SignedIn(s.user, s.tokens.access_token)
    }

    internal fun requireApi(): AuthApi {
        val current = NokoConfig.apiServerBase
        // The client is rebuilt whenever the configured base URL has changed since the last call,
        // and the old client is closed first.
        if (current != baseUrl || api == null) {
            api?.close()
            baseUrl = current
            api = AuthApi(baseUrl)
        }
        return api!!
    }

    /**
     * The usage cache TTL is 20 seconds.
     */
    private const val USAGE_CACHE_TTL_MS: Long = 20_000L
}
