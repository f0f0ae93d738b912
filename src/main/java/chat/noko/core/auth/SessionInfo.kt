package chat.noko.core.auth

import kotlinx.serialization.Serializable

/** One live server session of the user; [current] marks the one making the call. */
@Serializable
data class SessionInfo(
    val id: String,
    val user_agent: String? = null,
    val created_at: String? = null,
    val last_used_at: String? = null,
    val current: Boolean = false,
)
