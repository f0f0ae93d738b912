/*
 * Noko server stand-in (test/dev only, not the real backend): the in-memory state — users,
 * sessions with rotating tokens, pending signups, device codes, passkeys, avatars, per-day usage
 * counters and Explore cards — and the JSON shapes the app reads them in.
 */
package chat.noko.stubs

import java.security.SecureRandom
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneOffset
import java.time.temporal.ChronoUnit
import java.util.Base64
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/** An account. */
class StubUser(val id: String, var handle: String?, var nickname: String?, val createdAt: Instant) {
    var avatarBytes: ByteArray? = null
    var avatarType: String = ""
    var avatarVersion: Int = 0
    var creditMicros: Long = 0L
}

/** A signed-in session; both tokens rotate on refresh. */
class StubSession(val id: String, val userId: String, val userAgent: String, val createdAt: Instant) {
    var accessToken: String = ""
    var refreshToken: String = ""
    var accessExpires: Instant = Instant.EPOCH
    var refreshExpires: Instant = Instant.EPOCH
    var lastUsedAt: Instant = createdAt
    var revoked: Boolean = false
}

/** A registered passkey (the stand-in keeps no key material). */
class StubPasskey(val id: String, val userId: String, val name: String, val createdAt: Instant) {
    var lastUsedAt: Instant? = null
}

/** A device-link request. [status]: pending, approved, denied. */
class StubDeviceCode(val deviceCode: String, val userCode: String, val userAgent: String, val createdAt: Instant, val expiresAt: Instant) {
    var status: String = "pending"
    var userId: String? = null
}

/** One user's usage of one UTC day. */
class StubDayUsage {
    var costMicros: Long = 0L
    var promptTokens: Long = 0L
    var completionTokens: Long = 0L
    var cachedTokens: Long = 0L
    var reasoningTokens: Long = 0L
}

/** A submitted Explore card with its image, owner, status, downloads and reports. */
class StubCard(
    val id: String,
    val seq: Long,
    val ownerId: String,
    val meta: JsonObject,
    val imageBytes: ByteArray,
    val imageType: String,
    val createdAt: Instant,
) {
    var status: String = "approved"
    var downloads: Long = 0L
    val reports: MutableList<String> = mutableListOf()
}

/** All state of one stand-in; every access goes through [lock]. */
class StubState(val settings: StubSettings) {
    val lock = Any()
    val users = LinkedHashMap<String, StubUser>()
    val sessions = LinkedHashMap<String, StubSession>()
    /** Signup id → reserved nickname. */
    val signups = LinkedHashMap<String, String>()
    val devices = LinkedHashMap<String, StubDeviceCode>()
    val passkeys = LinkedHashMap<String, StubPasskey>()
    /** "userId|YYYY-MM-DD" → usage of that day. */
    val usage = HashMap<String, StubDayUsage>()
    val cards = LinkedHashMap<String, StubCard>()
    var cardSeq = 0L
    val taxonomy: JsonObject by lazy { StubExploreRoutes.loadTaxonomy(settings) }

    private val random = SecureRandom()

    /** URL-safe random token of [bytes] bytes. */
    fun token(bytes: Int = 24): String {
        val b = ByteArray(bytes).also { random.nextBytes(it) }
        return Base64.getUrlEncoder().withoutPadding().encodeToString(b)
    }

    /** Short URL-safe id. */
    fun newId(): String = token(9).replace('-', 'x').replace('_', 'y')

    /** `XXXX-XXXX` from letters and digits that are hard to confuse. */
    fun newUserCode(): String {
        val alphabet = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789"
        fun part() = (1..4).map { alphabet[random.nextInt(alphabet.length)] }.joinToString("")
        return "${part()}-${part()}"
    }

    fun now(): Instant = Instant.now().truncatedTo(ChronoUnit.SECONDS)
    fun today(): String = LocalDate.now(ZoneOffset.UTC).toString()

    /** True when [nick] belongs to a user other than [exceptUserId] or is reserved by a signup. */
    fun nicknameTaken(nick: String, exceptUserId: String? = null): Boolean =
        users.values.any { it.nickname == nick && it.id != exceptUserId } || signups.containsValue(nick)

    /** The app's nickname rule: 3-32 of a-z 0-9 . _ -, separators not first, last or doubled. */
    fun validNickname(s: String): Boolean {
        val sep = ".-_"
        if (s.length !in 3..32) return false
        if (!s.all { it in 'a'..'z' || it in '0'..'9' || it in sep }) return false
        if (s.first() in sep || s.last() in sep) return false
        return (1 until s.length).none { s[it - 1] in sep && s[it] in sep }
    }

    /** Checks [nick] for [userId] (null = a new account): 400 invalid, 409 taken. */
    fun checkNickname(nick: String, userId: String?) {
        if (!validNickname(nick)) throw StubHttpError(400, "invalid_nickname", "Nicknames are 3-32 characters: a-z, 0-9 and . _ - inside")
        if (nicknameTaken(nick, userId)) throw StubHttpError(409, "nickname_taken", "That nickname is already taken")
    }

    fun createUser(handle: String?, nickname: String?): StubUser =
        StubUser(newId(), handle, nickname, now()).also { users[it.id] = it }

    /** A new session for [user] with fresh tokens. */
    fun createSession(user: StubUser, userAgent: String): StubSession =
        StubSession(newId(), user.id, userAgent, now()).also { rotate(it); sessions[it.id] = it }

    /** Gives [s] new access and refresh tokens; the old ones stop working. */
    fun rotate(s: StubSession) {
        val now = now()
        s.accessToken = token()
        s.refreshToken = token(32)
        s.accessExpires = now.plusSeconds(settings.accessTtlSeconds)
        s.refreshExpires = now.plusSeconds(settings.refreshTtlSeconds)
        s.lastUsedAt = now
    }

    fun live(s: StubSession): Boolean = !s.revoked && s.refreshExpires.isAfter(Instant.now())

    /**
     * The session and user of a bearer token; 401 when absent, unknown, expired or revoked, 403
     * when the user is suspended.
     */
    fun authenticate(call: StubCall): Pair<StubUser, StubSession> {
        val t = call.bearer ?: throw StubHttpError(401, "unauthorized", "Sign in required")
        val s = sessions.values.firstOrNull { it.accessToken == t }
            ?.takeIf { !it.revoked && it.accessExpires.isAfter(Instant.now()) }
            ?: throw StubHttpError(401, "unauthorized", "Unknown or expired token")
        val u = users[s.userId] ?: throw StubHttpError(401, "unauthorized", "Account no longer exists")
        checkNotSuspended(u)
        s.lastUsedAt = now()
        return u to s
    }

    /** 403 `account_suspended` with the reason as message when [u] is suspended (by handle or nickname). */
    fun checkNotSuspended(u: StubUser) {
        val reason = listOfNotNull(u.handle, u.nickname).firstNotNullOfOrNull { settings.suspended[it] } ?: return
        throw StubHttpError(403, "account_suspended", reason.ifBlank { "Account suspended" })
    }

    fun dayUsage(userId: String, day: String = today()): StubDayUsage = usage.getOrPut("$userId|$day") { StubDayUsage() }

    /** Spend of [userId] in the month of today (UTC). */
    fun monthCost(userId: String): Long {
        val month = today().substring(0, 7)
        return usage.filterKeys { it.startsWith("$userId|$month") }.values.sumOf { it.costMicros }
    }

    /** Removes the user and everything that is theirs. */
    fun deleteUser(userId: String) {
        users.remove(userId)
        sessions.values.removeIf { it.userId == userId }
        passkeys.values.removeIf { it.userId == userId }
        usage.keys.removeIf { it.startsWith("$userId|") }
        cards.values.removeIf { it.ownerId == userId }
        devices.values.removeIf { it.userId == userId }
    }

    // ----- JSON shapes -----

    fun userJson(u: StubUser, base: String): JsonObject = buildJsonObject {
        put("id", u.id)
        put("nickname", u.nickname)
        put("tier", "free")
        put("avatar_url", if (u.avatarBytes != null) "$base/media/avatars/${u.id}/${u.avatarVersion}" else null)
        put("avatar_key", if (u.avatarBytes != null) "${u.id}-${u.avatarVersion}" else null)
        put("badges", JsonArray(emptyList()))
        put("created_at", u.createdAt.toString())
    }

    fun tokensJson(s: StubSession): JsonObject = buildJsonObject {
        put("access_token", s.accessToken)
        put("refresh_token", s.refreshToken)
        put("access_expires_at", s.accessExpires.toString())
        put("refresh_expires_at", s.refreshExpires.toString())
    }

    fun authResultJson(u: StubUser, s: StubSession, base: String): JsonObject = buildJsonObject {
        put("user", userJson(u, base))
        put("tokens", tokensJson(s))
    }
}
