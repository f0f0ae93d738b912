/*
 * Serializable access and refresh token pair, with both expiry times kept as plain strings.
 */
package chat.noko.core.auth

import kotlinx.serialization.Serializable

@Serializable
data class TokenBundle(
    val access_token: String,
    val refresh_token: String,
    val access_expires_at: String,
    val refresh_expires_at: String,
)
