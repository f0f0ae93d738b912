/*
 * Decodes a list of passkeys, which is empty when the field is absent.
 */
package chat.noko.core.auth

import kotlinx.serialization.Serializable

@Serializable
internal data class PasskeysResponse(
    val passkeys: List<PasskeyInfo> = emptyList()
)
