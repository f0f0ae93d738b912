/*
 * Serializable body that sends a refresh token under the key refresh_token, which the property
 * name sets.
 */
package chat.noko.core.auth

import kotlinx.serialization.Serializable

@Serializable
data class RefreshRequest(val refresh_token: String)
