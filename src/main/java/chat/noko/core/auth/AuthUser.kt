package chat.noko.core.auth

import kotlinx.serialization.Serializable

/**
 * The signed-in user's profile; property names are the wire keys. [nickname] stays null until
 * one is set, [avatar_key] changes with every avatar upload.
 */
@Serializable
data class AuthUser(
    val id: String,
    val nickname: String? = null,
    val tier: String? = null,
    val avatar_url: String? = null,
    val avatar_key: String? = null,
    val badges: List<String> = emptyList(),
    val created_at: String? = null,
)
