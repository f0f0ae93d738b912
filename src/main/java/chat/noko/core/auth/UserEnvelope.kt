package chat.noko.core.auth

import kotlinx.serialization.Serializable

/**
 * Wrapper around the user object (`{ user: {...} }`).
 */
@Serializable
internal data class UserEnvelope(val user: AuthUser)
