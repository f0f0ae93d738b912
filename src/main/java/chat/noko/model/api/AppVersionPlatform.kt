package chat.noko.model.api

import kotlinx.serialization.Serializable

/**
 * Per-platform version info.
 * [latest]  — the newest version.
 * [minimum] — the oldest supported version.
 * [url]     — where the release can be found.
 */
@Serializable
data class AppVersionPlatform(
    val latest: String = "",
    val minimum: String = "",
    val url: String = "",
)
