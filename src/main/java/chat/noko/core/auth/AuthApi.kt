package chat.noko.core.auth

import chat.noko.core.api.createPinnedHttpClient
import chat.noko.core.api.parseWireError
import chat.noko.core.platform.NokoConfig
import chat.noko.core.platform.PlatformInfo
import chat.noko.model.api.AppVersionManifest
import chat.noko.model.api.AppleVerifyRequest
import chat.noko.model.api.BillingVerifyResponse
import chat.noko.model.api.CreditVerifyResponse
import chat.noko.model.api.GoogleVerifyRequest

import io.ktor.client.call.body
import io.ktor.client.plugins.HttpTimeout
import io.ktor.client.plugins.UserAgent
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.plugins.defaultRequest
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.request
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpMethod
import io.ktor.http.HttpStatusCode
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import io.ktor.serialization.kotlinx.json.json

/**
 * Auth, account and billing endpoints: passkey signup/login, device pairing,
 * nickname and avatar, session refresh, logout.
 *
 * Failed requests throw [AuthException] with a user-facing message.
 */
class AuthApi(baseUrl: String) {
    private val base = baseUrl.trimEnd('/')

    /**
     * All requests go through this pinned client; replacing it with a default client would drop
     * the pinning.
     */
    private val client = createPinnedHttpClient {
        // Kept false so error bodies reach throwForStatus as text; with it on, Ktor would throw
        // its own exception before the wire error could be parsed.
        expectSuccess = false
        install(ContentNegotiation) { json(json) }
        install(HttpTimeout) {
            connectTimeoutMillis = 15_000
            socketTimeoutMillis = 30_000
        }
        // Produces, for example, "Noko/1.2.0 (Android)", so the server sees the build and OS of
        // each request.
        install(UserAgent) { agent = "Noko/${NokoConfig.versionName} (${PlatformInfo.osLabel})" }
        defaultRequest { header("X-Title", "Noko") }
    }

    private suspend fun request(
        method: HttpMethod,
        path: String,
        token: String? = null,
        configure: HttpRequestBuilder.() -> Unit = {},
    ): HttpResponse {
        val resp = client.request {
            url(base + path)
            this.method = method
            // The Authorization header is only added when a token is given; the unauthenticated
            // endpoints pass null.
            token?.let { header(HttpHeaders.Authorization, "Bearer $it") }
            // configure() runs last, so a caller's block can override the URL, method or headers
            // set above.
            configure()
        }
        // Non-2xx responses are turned into AuthException here, because expectSuccess is off and
        // Ktor would otherwise return them as ordinary responses.
        if (!resp.status.isSuccess()) throwForStatus(resp.status, resp.bodyAsText())
        return resp
    }

    /** Step 1 of signup: open a passkey ceremony slot for [nickname]. */
    suspend fun passkeySignupBegin(nickname: String): SignupBeginResult {
        val resp = request(HttpMethod.Post, "/v1/auth/passkey/signup/begin") {
            contentType(ContentType.Application.Json)
            setBody(NicknameRequest(nickname))
        }
        return resp.body<SignupBeginResult>()
    }

    /**
     * Step 2 of signup: submit [attestationJson] for the slot [signupId].
     * Returns [AuthResult] on success; throws [AuthException] on failure.
     */
    suspend fun passkeySignupFinish(signupId: String, attestationJson: String): AuthResult {
        // The signup id is placed into the query string unescaped, so it must already be URL-safe.
        val resp = request(HttpMethod.Post, "/v1/auth/passkey/signup/finish?signup_id=$signupId") {
            contentType(ContentType.Application.Json)
            // The attestation is sent as a pre-serialized JSON string, not an object, so it
            // reaches the server exactly as the passkey API produced it.
            setBody(attestationJson)
        }
        return resp.body<AuthResult>()
    }

    /** Cancel a signup slot. Failures are ignored. */
    suspend fun passkeySignupCancel(signupId: String) {
        // This bypasses request(), so a non-2xx status does not throw, and any network or client
        // failure is caught by runCatching. A cancel never raises an error to the caller.
        runCatching {
            client.post(base + "/v1/auth/passkey/signup/cancel?signup_id=$signupId")
        }
    }

    /** Step 1 of login: get the request options as raw JSON. */
    suspend fun passkeyLoginBegin(): String {
        val resp = request(HttpMethod.Post, "/v1/auth/passkey/login/begin") {
            contentType(ContentType.Application.Json)
            // An empty JSON object is sent rather than no body, so the request still carries a
            // JSON content type.
            setBody("{}")
        }
        // Returned as raw text so the options can go to the platform passkey API without a round
        // trip through a model class.
        return resp.bodyAsText()
    }

    /**
     * Step 2 of login: present a passkey assertion [assertionJson].
     * Returns [AuthResult] on success; throws [AuthException] on failure.
     */
    suspend fun passkeyLoginFinish(assertionJson: String): AuthResult {
        val resp = request(HttpMethod.Post, "/v1/auth/passkey/login/finish") {
            contentType(ContentType.Application.Json)
            setBody(assertionJson)
        }
        return resp.body<AuthResult>()
    }

    /**
     * POST a signed Apple transaction to the backend. Passes [token] as a
     * Bearer token.
     */
    suspend fun verifyApplePurchase(token: String, signedTransaction: String): BillingVerifyResponse {
        val resp = request(HttpMethod.Post, "/v1/billing/apple/verify", token) {
            contentType(ContentType.Application.Json)
            setBody(AppleVerifyRequest(signedTransaction))
        }
        return resp.body<BillingVerifyResponse>()
    }

    /**
     * Same request as [verifyApplePurchase], with the response read as a
     * [CreditVerifyResponse].
     */
    suspend fun verifyAppleCredit(token: String, signedTransaction: String): CreditVerifyResponse {
        // Same endpoint and body as verifyApplePurchase. Only the type the response is decoded
        // into differs.
        val resp = request(HttpMethod.Post, "/v1/billing/apple/verify", token) {
            contentType(ContentType.Application.Json)
            setBody(AppleVerifyRequest(signedTransaction))
        }
        return resp.body<CreditVerifyResponse>()
    }

    /**
     * POST a Google Play purchaseToken to the backend. Passes [token] as a
     * Bearer token.
     */
    suspend fun verifyGooglePurchase(token: String, purchaseToken: String, productId: String): BillingVerifyResponse {
        val resp = request(HttpMethod.Post, "/v1/billing/google/verify", token) {
            contentType(ContentType.Application.Json)
            setBody(GoogleVerifyRequest(purchaseToken, productId))
        }
        return resp.body<BillingVerifyResponse>()
    }

    /**
     * Same request as verifyGooglePurchase, with the response read as a CreditVerifyResponse.
     */
    suspend fun verifyGoogleCredit(token: String, purchaseToken: String, productId: String): CreditVerifyResponse {
        val resp = request(HttpMethod.Post, "/v1/billing/google/verify", token) {
            contentType(ContentType.Application.Json)
            setBody(GoogleVerifyRequest(purchaseToken, productId))
        }
        return resp.body<CreditVerifyResponse>()
    }

    // ----- device-code pairing -----

    /** Start a pairing request. No auth. */
    suspend fun deviceStart(): DeviceStartResult {
        val resp = request(HttpMethod.Post, "/v1/auth/device/start") {
            contentType(ContentType.Application.Json)
            setBody("{}")
        }
        return resp.body<DeviceStartResult>()
    }

    /**
     * Poll a pending pairing. Error statuses throw [AuthException] with the
     * backend's error code in `code`.
     */
    suspend fun devicePoll(deviceCode: String): DevicePollResult {
        val resp = request(HttpMethod.Post, "/v1/auth/device/token") {
            contentType(ContentType.Application.Json)
            setBody(DeviceCodeRequest(deviceCode))
        }
        return resp.body<DevicePollResult>()
    }

    /** Resolve a user_code for the approval page. Bearer-authed. */
    suspend fun deviceInfo(accessToken: String, userCode: String): DeviceLinkInfo {
        // The user code is placed into the path unescaped.
        val resp = request(HttpMethod.Get, "/v1/me/device/$userCode", accessToken)
        return resp.body<DeviceLinkInfo>()
    }

    /** Approve a pairing. */
    suspend fun deviceApprove(accessToken: String, userCode: String) {
        request(HttpMethod.Post, "/v1/me/device/approve", accessToken) {
            contentType(ContentType.Application.Json)
            setBody(UserCodeRequest(userCode))
        }
    }

    /** Deny a pairing. */
    suspend fun deviceDeny(accessToken: String, userCode: String) {
        request(HttpMethod.Post, "/v1/me/device/deny", accessToken) {
            contentType(ContentType.Application.Json)
            setBody(UserCodeRequest(userCode))
        }
    }

    // ----- passkey bridge -----

    /** Open a passkey bridge. */
    suspend fun passkeyBridgeStart(accessToken: String): PasskeyBridgeStart {
        val resp = request(HttpMethod.Post, "/v1/auth/passkey/bridge/start", accessToken) {
            contentType(ContentType.Application.Json)
            setBody("{}")
        }
        return resp.body<PasskeyBridgeStart>()
    }

    /** Mint creation options for registering a passkey. Returns the raw JSON body. */
    suspend fun passkeyRegisterBegin(accessToken: String): String {
        // No body is set here, unlike the other passkey begin calls.
        val resp = request(HttpMethod.Post, "/v1/auth/passkey/register/begin", accessToken)
        return resp.bodyAsText()
    }

    /** Submit the attestation. Throws AuthException on failure. */
    suspend fun passkeyRegisterFinish(accessToken: String, attestationJson: String) {
        request(HttpMethod.Post, "/v1/auth/passkey/register/finish", accessToken) {
            contentType(ContentType.Application.Json)
            setBody(attestationJson)
        }
    }

    // ----- account -----

    suspend fun listSessions(accessToken: String): List<SessionInfo> {
        val resp = request(HttpMethod.Get, "/v1/me/sessions", accessToken)
        // Only the list is returned; anything else in the envelope is dropped.
        return resp.body<SessionsResponse>().sessions
    }

    suspend fun revokeSession(accessToken: String, id: String) {
        // The id is placed into the path as-is; a success returns nothing, and any error status
        // throws.
        request(HttpMethod.Delete, "/v1/me/sessions/$id", accessToken)
    }

    suspend fun listPasskeys(accessToken: String): List<PasskeyInfo> {
        val resp = request(HttpMethod.Get, "/v1/me/passkeys", accessToken)
        return resp.body<PasskeysResponse>().passkeys
    }

    suspend fun deletePasskey(accessToken: String, id: String) {
        request(HttpMethod.Delete, "/v1/me/passkeys/$id", accessToken)
    }

    /** Delete the account. */
    suspend fun deleteAccount(accessToken: String) {
        request(HttpMethod.Delete, "/v1/me", accessToken)
    }

    /**
     * Passkey-free login by [handle].
     *
     * Returns [AuthResult] on success; throws [AuthException] on failure.
     */
    suspend fun devLogin(handle: String): AuthResult {
        val resp = request(HttpMethod.Post, "/v1/auth/dev/login") {
            contentType(ContentType.Application.Json)
            setBody(HandleRequest(handle))
        }
        return resp.body<AuthResult>()
    }

    /**
     * Rotate the refresh token. Returns a fresh [TokenBundle] on success;
     * throws [AuthException] with a Sign-in expired message on 401.
     */
    suspend fun refresh(refreshToken: String): TokenBundle {
        val resp = request(HttpMethod.Post, "/v1/auth/refresh") {
            contentType(ContentType.Application.Json)
            setBody(RefreshRequest(refreshToken))
        }
        // Only the token bundle is kept from the refresh response. On a 401 this throws "Sign-in
        // expired" before decoding.
        return resp.body<RefreshResponse>().tokens
    }

    /**
     * Set or rename the signed-in user's display nickname. Returns the
     * updated user.
     */
    suspend fun setNickname(accessToken: String, nickname: String): AuthUser {
        val resp = request(HttpMethod.Post, "/v1/me/nickname", accessToken) {
            contentType(ContentType.Application.Json)
            setBody(NicknameRequest(nickname))
        }
        return resp.body<UserEnvelope>().user
    }

    /**
     * Upload a new avatar with the given [contentType]. Returns the updated
     * user.
     */
    suspend fun uploadAvatar(accessToken: String, bytes: ByteArray, contentType: String): AuthUser {
        val resp = request(HttpMethod.Put, "/v1/me/avatar", accessToken) {
            // The header is set by hand from the caller's type, and the raw bytes skip JSON
            // content negotiation.
            header(HttpHeaders.ContentType, contentType)
            setBody(bytes)
        }
        return resp.body<UserEnvelope>().user
    }

    /** Clear the avatar. Returns the updated user. */
    suspend fun deleteAvatar(accessToken: String): AuthUser {
        val resp = request(HttpMethod.Delete, "/v1/me/avatar", accessToken)
        return resp.body<UserEnvelope>().user
    }

    /** Pull the signed-in user's usage snapshot. */
    suspend fun fetchUsage(accessToken: String): UsageSnapshot {
        val resp = request(HttpMethod.Get, "/v1/usage", accessToken)
        return resp.body<UsageSnapshot>()
    }

    /** Return the signed-in user's profile. Bearer-authed. */
    suspend fun getMe(accessToken: String): AuthUser {
        val resp = request(HttpMethod.Get, "/v1/me", accessToken)
        return resp.body<AuthUser>()
    }

    /**
     * Read the published app-update manifest. Unauthenticated. Any HTTP
     * error surfaces as [AuthException].
     */
    suspend fun appVersion(): AppVersionManifest {
        val resp = request(HttpMethod.Get, "/v1/app/version")
        return resp.body<AppVersionManifest>()
    }

    /**
     * Best-effort revoke of the refresh token on the server. All errors are
     * swallowed.
     */
    suspend fun logout(refreshToken: String) {
        // Same pattern as the signup cancel: a direct client.post with no status check, wrapped in
        // runCatching, so a failed revoke never blocks a local sign-out.
        runCatching {
            client.post(base + "/v1/auth/logout") {
                contentType(ContentType.Application.Json)
                setBody(RefreshRequest(refreshToken))
            }
        }
    }

    /**
     * This closes the shared client; calls on this instance after close will fail.
     */
    fun close() {
        client.close()
    }

    private fun throwForStatus(status: HttpStatusCode, body: String): Nothing {
        val error = parseWireError(body)
        val parsed = error?.message
        // When the body parses, its message wins for 429, 409, 400 and 403; 401, 404 and 5xx
        // always use the fixed text, even if the server sent a message.
        val msg = when (status.value) {
            429 -> parsed ?: "Too many requests — slow down"
            409 -> parsed ?: "Already in use"
            400 -> parsed ?: "Invalid request"
            401 -> "Sign-in expired"
            403 -> parsed ?: "Account suspended or Halo required"
            404 -> "Not found"
            in 500..599 -> "Server is having issues, try again later"
            else -> parsed ?: "Request failed (${status.value})"
        }
        // The numeric status and the wire error code (null when the body did not parse) travel
        // with the message, so callers can branch on them instead of on the text.
        throw AuthException(msg, status.value, error?.code)
    }
}
