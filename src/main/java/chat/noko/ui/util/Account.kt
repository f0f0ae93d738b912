package chat.noko.ui.util

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Android
import androidx.compose.material.icons.rounded.Computer
import androidx.compose.material.icons.rounded.Devices
import androidx.compose.material.icons.rounded.LaptopMac
import androidx.compose.material.icons.rounded.PhoneIphone
import androidx.compose.material.icons.rounded.TabletMac
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.vector.ImageVector

import chat.noko.shared.resources.Res
import chat.noko.shared.resources.settings_account_plan_free
import chat.noko.shared.resources.settings_account_plan_premium

import kotlin.time.Clock
import kotlin.time.Instant

import org.jetbrains.compose.resources.stringResource

/** Three-letter English month abbreviations. */
private val monthAbbrev = listOf(
    "Jan", "Feb", "Mar", "Apr", "May", "Jun",
    "Jul", "Aug", "Sep", "Oct", "Nov", "Dec",
)

/** 3-32 chars, lowercase a-z 0-9 . _ -, separators only in the interior and never twice in a row. */
fun isValidNickname(s: String): Boolean {
    // Checking the length first also guarantees that first() and last() below never run on an
    // empty string.
    if (s.length !in 3..32) return false
    if (!s.all { it in 'a'..'z' || it in '0'..'9' || it == '.' || it == '_' || it == '-' }) return false
    if (s.first().let { it == '.' || it == '_' || it == '-' }) return false
    if (s.last().let { it == '.' || it == '_' || it == '-' }) return false
    // Rejects any two adjacent separators, so "a..b", "a._b" and "a-_b" all fail even though each
    // character is allowed.
    for (i in 1 until s.length) {
        val a = s[i - 1]; val b = s[i]
        if ((a == '.' || a == '_' || a == '-') && (b == '.' || b == '_' || b == '-')) return false
    }
    return true
}

/** Sanitize nickname input: lowercase, strip illegal chars and cut to 32 chars. */
fun sanitizeNicknameInput(raw: String): String =
    raw.lowercase().filter { it in 'a'..'z' || it in '0'..'9' || it == '.' || it == '_' || it == '-' }.take(32)

/** Maps a subscription tier string to the matching localized plan label. */
@Composable
fun accountPlanLabel(tier: String?): String = stringResource(
    if (tier.equals("premium", ignoreCase = true)) Res.string.settings_account_plan_premium
    else Res.string.settings_account_plan_free
)

/**
 * Converts an ISO-8601 date string (YYYY-MM-DD...) to a locale-agnostic "Mon YYYY"
 * abbreviated label, e.g. "May 2025". Returns null when the input is null, too short,
 * not dash-separated after the year, or has no valid month.
 */
fun memberSinceLabel(createdAtIso: String?): String? {
    // Requiring at least 7 characters keeps substring(5, 7) in range. The four year characters are
    // not checked to be digits.
    if (createdAtIso == null || createdAtIso.length < 7 || createdAtIso[4] != '-') return null
    val year = createdAtIso.substring(0, 4)
    // A non-numeric month such as "ab" gives null from toIntOrNull, so the label is null rather
    // than an exception.
    val monthIdx = createdAtIso.substring(5, 7).toIntOrNull() ?: return null
    if (monthIdx !in 1..12) return null
    return "${monthAbbrev[monthIdx - 1]} $year"
}

/** Formats an ISO-8601 date-time as a relative time label, falling back to [memberSinceLabel] after 30 days. */
fun relativeTimeLabel(iso: String?): String {
    // Null or unparseable input gives an empty string, not an error.
    val instant = iso?.let { runCatching { Instant.parse(it) }.getOrNull() } ?: return ""
    // A timestamp in the future gives negative seconds, which falls into "just now".
    val secs = (Clock.System.now() - instant).inWholeSeconds
    return when {
        secs < 60 -> "just now"
        secs < 3600 -> "${secs / 60}m ago"
        secs < 86_400 -> "${secs / 3600}h ago"
        // 2_592_000 seconds is 30 days. For example, 90_000 seconds becomes "1d ago", and anything
        // older shows as "Mon YYYY".
        secs < 2_592_000 -> "${secs / 86_400}d ago"
        else -> memberSinceLabel(iso) ?: ""
    }
}

/**
 * Maps a raw userAgent string to a [DeviceKind].
 * Thin wrappers [deviceLabel] and [deviceIcon] delegate here.
 */
fun deviceKind(userAgent: String?): DeviceKind {
    val ua = userAgent?.lowercase() ?: ""
    return when {
        // Order matters. A string containing both "android" and "linux" maps to ANDROID, and one
        // containing both "iphone" and "mac" maps to IPHONE.
        ua.contains("android") -> DeviceKind.ANDROID
        ua.contains("iphone") -> DeviceKind.IPHONE
        ua.contains("ipad") -> DeviceKind.IPAD
        ua.contains("ios") -> DeviceKind.IOS
        ua.contains("mac") || ua.contains("darwin") -> DeviceKind.MAC
        ua.contains("windows") -> DeviceKind.WINDOWS
        ua.contains("linux") -> DeviceKind.LINUX
        ua.contains("desktop") -> DeviceKind.DESKTOP
        else -> DeviceKind.UNKNOWN
    }
}

/** Maps a raw userAgent string to a platform-generic device-kind label. */
fun deviceLabel(userAgent: String?): String = deviceKind(userAgent).label

/** Maps a userAgent string to a generic platform device-kind icon (no app-name/logo). */
fun deviceIcon(userAgent: String?): ImageVector = when (deviceKind(userAgent)) {
    DeviceKind.ANDROID -> Icons.Rounded.Android
    DeviceKind.IPHONE, DeviceKind.IOS -> Icons.Rounded.PhoneIphone
    DeviceKind.IPAD -> Icons.Rounded.TabletMac
    DeviceKind.MAC -> Icons.Rounded.LaptopMac
    DeviceKind.WINDOWS, DeviceKind.LINUX, DeviceKind.DESKTOP -> Icons.Rounded.Computer
    DeviceKind.UNKNOWN -> Icons.Rounded.Devices
}
