package chat.noko.core.auth

import kotlinx.serialization.Serializable

/** One passkey registered to the user. */
@Serializable
data class PasskeyInfo(
    val id: String,
    val name: String? = null,
    val created_at: String? = null,
    val last_used_at: String? = null,
)
