/*
 * Noko server stand-in (test/dev only, not the real backend): sign-in and account routes — dev
 * login, device link (with optional auto-approval for a named user), passkey ceremonies as plain
 * stand-ins without signature checks, token refresh with rotation, sign-out, profile, nickname,
 * avatar, sessions, passkeys, account deletion — plus usage, the version manifest and billing
 * verification, which always answers unpaid.
 */
package chat.noko.stubs

import java.time.Instant
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject
import kotlinx.serialization.json.addJsonObject

/** Routes under `/v1/auth`, `/v1/me`, `/v1/usage`, `/v1/app`, `/v1/billing` and `/media/avatars`. */
object StubAuthRoutes {

    /** Answers [call] if it is one of these routes; false otherwise. */
    fun route(call: StubCall, st: StubState, settings: StubSettings): Boolean {
        val seg = call.segments
        val m = call.method
        when {
            seg.size == 4 && seg[0] == "media" && seg[1] == "avatars" && m == "GET" -> avatar(call, st, seg[2], seg[3])
            seg.firstOrNull() != "v1" -> return false
            seg == listOf("v1", "auth", "dev", "login") && m == "POST" -> devLogin(call, st)
            seg == listOf("v1", "auth", "device", "start") && m == "POST" -> deviceStart(call, st)
            seg == listOf("v1", "auth", "device", "token") && m == "POST" -> deviceToken(call, st, settings)
            seg.size == 4 && seg[1] == "me" && seg[2] == "device" && m == "GET" -> deviceInfo(call, st, seg[3])
            seg == listOf("v1", "me", "device", "approve") && m == "POST" -> deviceDecide(call, st, approve = true)
            seg == listOf("v1", "me", "device", "deny") && m == "POST" -> deviceDecide(call, st, approve = false)
            seg.size == 5 && seg[1] == "auth" && seg[2] == "passkey" && m == "POST" -> passkey(call, st, seg[3], seg[4])
            seg == listOf("v1", "auth", "refresh") && m == "POST" -> refresh(call, st)
            seg == listOf("v1", "auth", "logout") && m == "POST" -> logout(call, st)
            seg == listOf("v1", "me") && m == "GET" -> synchronized(st.lock) {
                val (u, _) = st.authenticate(call)
                call.respondJson(200, st.userJson(u, call.base))
            }
            seg == listOf("v1", "me") && m == "DELETE" -> {
                synchronized(st.lock) { st.deleteUser(st.authenticate(call).first.id) }
                call.respondNoContent()
            }
            seg == listOf("v1", "me", "nickname") && m == "POST" -> nickname(call, st)
            seg == listOf("v1", "me", "avatar") && (m == "PUT" || m == "DELETE") -> setAvatar(call, st)
            seg == listOf("v1", "me", "sessions") && m == "GET" -> listSessions(call, st)
            seg.size == 4 && seg[1] == "me" && seg[2] == "sessions" && m == "DELETE" -> revokeSession(call, st, seg[3])
            seg == listOf("v1", "me", "passkeys") && m == "GET" -> listPasskeys(call, st)
            seg.size == 4 && seg[1] == "me" && seg[2] == "passkeys" && m == "DELETE" -> deletePasskey(call, st, seg[3])
            seg == listOf("v1", "usage") && m == "GET" -> usage(call, st, settings)
            seg == listOf("v1", "app", "version") && m == "GET" -> version(call, settings)
            seg.size == 4 && seg[1] == "billing" && seg[3] == "verify" && m == "POST" -> billing(call, st, seg[2])
            else -> return false
        }
        return true
    }

    private fun JsonObject.str(key: String): String? = (this[key] as? JsonPrimitive)?.takeIf { it.isString }?.content

    private fun devLogin(call: StubCall, st: StubState) {
        val handle = call.json().str("handle")?.trim().orEmpty()
        if (handle.isBlank()) throw StubHttpError(400, "invalid_handle", "Handle required")
        synchronized(st.lock) {
            val user = userForHandle(st, handle)
            val session = st.createSession(user, call.userAgent)
            call.respondJson(200, st.authResultJson(user, session, call.base))
        }
    }

    /** Finds or creates the user of a dev [handle]; the nickname is its local part when free and valid. */
    private fun userForHandle(st: StubState, handle: String): StubUser =
        st.users.values.firstOrNull { it.handle == handle } ?: run {
            val local = handle.substringBefore('@')
            st.createUser(handle, local.takeIf { st.validNickname(it) && !st.nicknameTaken(it) })
        }

    private fun deviceStart(call: StubCall, st: StubState) {
        val d = synchronized(st.lock) {
            val now = st.now()
            StubDeviceCode(st.token(), st.newUserCode(), call.userAgent, now, now.plusSeconds(300))
                .also { st.devices[it.deviceCode] = it }
        }
        call.respondJson(200, buildJsonObject {
            put("device_code", d.deviceCode)
            put("user_code", d.userCode)
            put("expires_in", 300)
            put("interval", 2)
        })
    }

    private fun deviceToken(call: StubCall, st: StubState, settings: StubSettings) {
        val code = call.json().str("device_code").orEmpty()
        val body = synchronized(st.lock) {
            val d = st.devices[code] ?: throw StubHttpError(404, "not_found", "Unknown device code")
            val auto = settings.approveDevicesFor
            if (d.status == "pending" && Instant.now().isAfter(d.expiresAt)) d.status = "expired"
            if (d.status == "pending" && !auto.isNullOrBlank()) {
                d.status = "approved"
                d.userId = userForHandle(st, auto).id
            }
            val user = d.userId?.let { st.users[it] }
            buildJsonObject {
                if (d.status == "approved" && user != null) {
                    st.checkNotSuspended(user)
                    // The code is spent: the session goes to this poll only.
                    st.devices.remove(code)
                    val s = st.createSession(user, d.userAgent)
                    put("status", "approved")
                    put("user", st.userJson(user, call.base))
                    put("tokens", st.tokensJson(s))
                } else {
                    put("status", if (d.status == "approved") "denied" else d.status)
                }
                put("interval", 2)
            }
        }
        call.respondJson(200, body)
    }

    private fun findUserCode(st: StubState, userCode: String): StubDeviceCode =
        st.devices.values.firstOrNull { it.userCode.equals(userCode.trim(), ignoreCase = true) }
            ?: throw StubHttpError(404, "not_found", "Unknown code")

    private fun deviceInfo(call: StubCall, st: StubState, userCode: String) = synchronized(st.lock) {
        st.authenticate(call)
        val d = findUserCode(st, userCode)
        if (d.status == "pending" && Instant.now().isAfter(d.expiresAt)) d.status = "expired"
        call.respondJson(200, buildJsonObject {
            put("user_agent", d.userAgent)
            put("created_at", d.createdAt.toString())
            put("status", d.status)
        })
    }

    private fun deviceDecide(call: StubCall, st: StubState, approve: Boolean) {
        val userCode = call.json().str("user_code").orEmpty()
        synchronized(st.lock) {
            val (u, _) = st.authenticate(call)
            val d = findUserCode(st, userCode)
            if (d.status == "pending" && Instant.now().isAfter(d.expiresAt)) d.status = "expired"
            if (d.status != "pending") throw StubHttpError(409, "not_pending", "This code is no longer pending")
            if (approve) {
                d.status = "approved"
                d.userId = u.id
            } else {
                d.status = "denied"
            }
        }
        call.respondNoContent()
    }

    private fun creationOptions(st: StubState, name: String, userId: String): JsonObject = buildJsonObject {
        put("challenge", st.token(32))
        putJsonObject("rp") { put("id", "localhost"); put("name", "Noko") }
        putJsonObject("user") { put("id", userId); put("name", name); put("displayName", name) }
        putJsonArray("pubKeyCredParams") {
            addJsonObject { put("type", "public-key"); put("alg", -7) }
            addJsonObject { put("type", "public-key"); put("alg", -257) }
        }
        put("timeout", 60000)
        put("attestation", "none")
        putJsonObject("authenticatorSelection") { put("residentKey", "required"); put("userVerification", "preferred") }
    }

    /** The credential id of a ceremony payload, else a new random one. */
    private fun credentialId(call: StubCall, st: StubState): String =
        runCatching { call.json().str("id") }.getOrNull()?.takeIf { it.isNotBlank() } ?: st.token(16)

    private fun passkey(call: StubCall, st: StubState, flow: String, step: String) {
        when ("$flow/$step") {
            "signup/begin" -> {
                val nick = call.json().str("nickname")?.trim().orEmpty()
                val (id, options) = synchronized(st.lock) {
                    st.checkNickname(nick, null)
                    val id = st.newId()
                    st.signups[id] = nick
                    id to creationOptions(st, nick, st.token(16))
                }
                call.respondJson(200, buildJsonObject { put("signup_id", id); put("options", options) })
            }
            "signup/finish" -> {
                // With no id in the payload, or a body that does not parse, credentialId makes up
                // a random id. A finish call with no credential at all therefore still creates the
                // user and a passkey. A WebAuthn relying party instead requires and verifies the
                // returned credential.
                val credId = credentialId(call, st)
                synchronized(st.lock) {
                    val nick = st.signups.remove(call.param("signup_id").orEmpty())
                        ?: throw StubHttpError(404, "not_found", "Unknown signup")
                    val user = st.createUser(null, nick)
                    st.passkeys[credId] = StubPasskey(credId, user.id, "Passkey", st.now())
                    val s = st.createSession(user, call.userAgent)
                    call.respondJson(200, st.authResultJson(user, s, call.base))
                }
            }
            "signup/cancel" -> {
                synchronized(st.lock) { st.signups.remove(call.param("signup_id").orEmpty()) }
                call.respondNoContent()
            }
            "login/begin" -> call.respondJson(200, buildJsonObject {
                // This challenge is not stored. login/finish only looks up the credential id, so
                // the WebAuthn relying-party checks of challenge, origin and authenticator data
                // never happen, and any request naming a stored id signs that passkey's user in.
                put("challenge", st.token(32))
                put("rpId", "localhost")
                put("timeout", 60000)
                put("userVerification", "preferred")
            })
            "login/finish" -> {
                val credId = credentialId(call, st)
                synchronized(st.lock) {
                    val pk = st.passkeys[credId] ?: throw StubHttpError(401, "unknown_credential", "Unknown passkey")
                    val user = st.users[pk.userId] ?: throw StubHttpError(401, "unknown_credential", "Unknown passkey")
                    pk.lastUsedAt = st.now()
                    val s = st.createSession(user, call.userAgent)
                    call.respondJson(200, st.authResultJson(user, s, call.base))
                }
            }
            "register/begin" -> {
                val options = synchronized(st.lock) {
                    val (u, _) = st.authenticate(call)
                    creationOptions(st, u.nickname ?: u.handle ?: u.id, u.id)
                }
                call.respondJson(200, options)
            }
            "register/finish" -> {
                val credId = credentialId(call, st)
                synchronized(st.lock) {
                    val (u, _) = st.authenticate(call)
                    val n = st.passkeys.values.count { it.userId == u.id } + 1
                    st.passkeys[credId] = StubPasskey(credId, u.id, "Passkey $n", st.now())
                }
                call.respondNoContent()
            }
            "bridge/start" -> {
                synchronized(st.lock) { st.authenticate(call) }
                call.respondJson(200, buildJsonObject {
                    put("url", "${call.base}/passkey/bridge/${st.token()}")
                    put("expires_in", 300)
                })
            }
            else -> throw StubHttpError(404, "not_found", "No route for ${call.method} ${call.path}")
        }
    }

    private fun refresh(call: StubCall, st: StubState) {
        val token = call.json().str("refresh_token").orEmpty()
        synchronized(st.lock) {
            val s = st.sessions.values.firstOrNull { it.refreshToken == token && token.isNotEmpty() }
                ?.takeIf { st.live(it) }
                ?: throw StubHttpError(401, "invalid_refresh_token", "Sign-in expired")
            st.users[s.userId]?.let { st.checkNotSuspended(it) }
            st.rotate(s)
            call.respondJson(200, buildJsonObject { put("tokens", st.tokensJson(s)) })
        }
    }

    private fun logout(call: StubCall, st: StubState) {
        val token = runCatching { call.json().str("refresh_token") }.getOrNull().orEmpty()
        synchronized(st.lock) {
            st.sessions.values.firstOrNull { it.refreshToken == token && token.isNotEmpty() }?.revoked = true
        }
        call.respondNoContent()
    }

    private fun nickname(call: StubCall, st: StubState) {
        val nick = call.json().str("nickname")?.trim().orEmpty()
        synchronized(st.lock) {
            val (u, _) = st.authenticate(call)
            st.checkNickname(nick, u.id)
            u.nickname = nick
            call.respondJson(200, buildJsonObject { put("user", st.userJson(u, call.base)) })
        }
    }

    private fun setAvatar(call: StubCall, st: StubState) {
        val bytes = if (call.method == "PUT") call.body else null
        val type = call.contentType.substringBefore(';').trim().lowercase()
        synchronized(st.lock) {
            val (u, _) = st.authenticate(call)
            if (bytes != null) {
                if (bytes.isEmpty() || type !in setOf("image/jpeg", "image/png", "image/webp")) {
                    throw StubHttpError(400, "invalid_image", "Send a JPEG, PNG or WebP image")
                }
                u.avatarBytes = bytes
                u.avatarType = type
                u.avatarVersion++
            } else {
                u.avatarBytes = null
            }
            call.respondJson(200, buildJsonObject { put("user", st.userJson(u, call.base)) })
        }
    }

    private fun avatar(call: StubCall, st: StubState, userId: String, version: String) {
        val (bytes, type) = synchronized(st.lock) {
            val u = st.users[userId]?.takeIf { it.avatarBytes != null && it.avatarVersion.toString() == version }
                ?: throw StubHttpError(404, "not_found", "No such avatar")
            u.avatarBytes!! to u.avatarType
        }
        call.respondBytes(200, type, bytes)
    }

    private fun listSessions(call: StubCall, st: StubState) = synchronized(st.lock) {
        val (u, current) = st.authenticate(call)
        call.respondJson(200, buildJsonObject {
            putJsonArray("sessions") {
                st.sessions.values.filter { it.userId == u.id && st.live(it) }.forEach { s ->
                    addJsonObject {
                        put("id", s.id)
                        put("user_agent", s.userAgent)
                        put("created_at", s.createdAt.toString())
                        put("last_used_at", s.lastUsedAt.toString())
                        put("current", s.id == current.id)
                    }
                }
            }
        })
    }

    private fun revokeSession(call: StubCall, st: StubState, id: String) {
        synchronized(st.lock) {
            val (u, _) = st.authenticate(call)
            val s = st.sessions[id]?.takeIf { it.userId == u.id && st.live(it) }
                ?: throw StubHttpError(404, "not_found", "No such session")
            s.revoked = true
        }
        call.respondNoContent()
    }

    private fun listPasskeys(call: StubCall, st: StubState) = synchronized(st.lock) {
        val (u, _) = st.authenticate(call)
        call.respondJson(200, buildJsonObject {
            putJsonArray("passkeys") {
                st.passkeys.values.filter { it.userId == u.id }.forEach { p ->
                    addJsonObject {
                        put("id", p.id)
                        put("name", p.name)
                        put("created_at", p.createdAt.toString())
                        put("last_used_at", p.lastUsedAt?.toString())
                    }
                }
            }
        })
    }

    private fun deletePasskey(call: StubCall, st: StubState, id: String) {
        synchronized(st.lock) {
            val (u, _) = st.authenticate(call)
            if (st.passkeys[id]?.userId != u.id) throw StubHttpError(404, "not_found", "No such passkey")
            st.passkeys.remove(id)
        }
        call.respondNoContent()
    }

    private fun usage(call: StubCall, st: StubState, settings: StubSettings) = synchronized(st.lock) {
        val (u, _) = st.authenticate(call)
        val day = st.today()
        val d = st.dayUsage(u.id, day)
        call.respondJson(200, buildJsonObject {
            put("day", day)
            put("cost_used_micros", d.costMicros)
            put("cost_limit_micros", settings.dailyLimitMicros)
            put("credit_micros", u.creditMicros)
            put("month", day.substring(0, 7))
            put("monthly_cost_used_micros", st.monthCost(u.id))
            put("monthly_cost_limit_micros", settings.monthlyLimitMicros)
            put("prompt_tokens", d.promptTokens)
            put("completion_tokens", d.completionTokens)
            put("cached_tokens", d.cachedTokens)
            put("reasoning_tokens", d.reasoningTokens)
            put("cost_usd", d.costMicros / 1_000_000.0)
        })
    }

    private fun version(call: StubCall, settings: StubSettings) {
        call.respondJson(200, buildJsonObject {
            for (platform in listOf("android", "ios", "desktop")) {
                val v = settings.versions[platform] ?: StubVersion()
                // A real manifest always names its latest version, never one below the minimum.
                val latest = if (v.latest.isBlank() || versionBelow(v.latest, v.minimum)) v.minimum else v.latest
                putJsonObject(platform) { put("latest", latest); put("minimum", v.minimum); put("url", v.url) }
            }
        })
    }

    /** True when dotted version [a] is below [b], part by part as numbers (a missing part is 0). */
    private fun versionBelow(a: String, b: String): Boolean {
        val x = a.split('.').map { it.trim().toIntOrNull() ?: 0 }
        val y = b.split('.').map { it.trim().toIntOrNull() ?: 0 }
        val diff = (0 until maxOf(x.size, y.size)).map { x.getOrElse(it) { 0 } - y.getOrElse(it) { 0 } }.firstOrNull { it != 0 }
        return diff != null && diff < 0
    }

    /** Store-receipt verification: the stand-in never marks anything paid. */
    private fun billing(call: StubCall, st: StubState, store: String) {
        val body = call.json()
        val required = when (store) {
            "apple" -> listOf("signed_transaction")
            "google" -> listOf("purchase_token", "product_id")
            else -> throw StubHttpError(404, "not_found", "Unknown store")
        }
        synchronized(st.lock) {
            val (u, _) = st.authenticate(call)
            if (required.any { body.str(it).isNullOrBlank() }) throw StubHttpError(400, "invalid_request", "Missing receipt")
            call.respondJson(200, buildJsonObject {
                put("tier", "free")
                put("active", false)
                put("credit_micros_granted", 0)
                put("credit_micros_balance", u.creditMicros)
            })
        }
    }
}
