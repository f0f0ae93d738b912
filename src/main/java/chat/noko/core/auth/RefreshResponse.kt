/*
 * Decodes a TokenBundle from a required tokens field, so decoding fails when that field is absent.
 */
package chat.noko.core.auth

import kotlinx.serialization.Serializable

@Serializable
internal data class RefreshResponse(val tokens: TokenBundle)
