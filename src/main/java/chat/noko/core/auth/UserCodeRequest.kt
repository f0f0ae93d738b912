package chat.noko.core.auth

import kotlinx.serialization.Serializable

/**
 * Request body carrying a user code, serialized under the field name
 * `user_code`.
 */
@Serializable
internal data class UserCodeRequest(val user_code: String)
