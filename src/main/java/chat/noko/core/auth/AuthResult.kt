package chat.noko.core.auth

import kotlinx.serialization.Serializable

/**
 * Successful auth response: the signed-in user and their tokens.
 */
@Serializable
public data class AuthResult(
    val user: AuthUser,
    val tokens: TokenBundle,
)
