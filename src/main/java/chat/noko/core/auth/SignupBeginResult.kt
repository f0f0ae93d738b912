/*
 * Serializable pair of a signup identifier and options kept as untyped JSON.
 */
package chat.noko.core.auth

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

@Serializable
data class SignupBeginResult(
    val signup_id: String,
    val options: JsonElement,
)
