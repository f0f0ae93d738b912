/*
 * Serializable start reply whose snake_case property names are the serialized keys, with expiry
 * defaulting to 300.
 */
package chat.noko.core.auth

import kotlinx.serialization.Serializable

@Serializable
data class DeviceStartResult(
    val device_code: String,
    val user_code: String,
    val expires_in: Int = 300,
    val interval: Int = 2,
)
