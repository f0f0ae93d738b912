/*
 * Serializable device link details; any field missing from decoded input defaults to an empty
 * string.
 */
package chat.noko.core.auth

import kotlinx.serialization.Serializable

@Serializable
data class DeviceLinkInfo(
    val user_agent: String = "",
    val created_at: String = "",
    val status: String = ""
)
