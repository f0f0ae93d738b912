/*
 * Serializable request body holding a single nickname string, encoded under the field name
 * nickname.
 */
package chat.noko.core.auth

import kotlinx.serialization.Serializable

@Serializable
data class NicknameRequest(val nickname: String)
