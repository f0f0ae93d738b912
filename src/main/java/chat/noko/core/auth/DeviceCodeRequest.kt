/*
 * Serializable request body carrying one device code; the snake_case property name is the encoded
 * key.
 */
package chat.noko.core.auth

import kotlinx.serialization.Serializable

@Serializable
data class DeviceCodeRequest(
    val device_code: String
)
