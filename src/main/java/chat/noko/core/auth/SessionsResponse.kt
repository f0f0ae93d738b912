package chat.noko.core.auth

import kotlinx.serialization.Serializable

/**
 * A body without a "sessions" key decodes to an empty list rather than failing.
 */
@Serializable
internal data class SessionsResponse(
    val sessions: List<SessionInfo> = emptyList(),
)
