/*
 * Serializable poll reply with a status string, optional user and tokens, and an interval
 * defaulting to 2.
 */
package chat.noko.core.auth

import kotlinx.serialization.Serializable

@Serializable
data class DevicePollResult(
    val status: String,
    val user: AuthUser? = null,
    val tokens: TokenBundle? = null,
    val interval: Int = 2,
)
