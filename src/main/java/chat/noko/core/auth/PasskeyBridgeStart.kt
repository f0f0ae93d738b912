/*
 * Serializable bridge start data: a url plus expires_in, which takes 300 when omitted at
 * construction or missing during decoding.
 */
package chat.noko.core.auth

import kotlinx.serialization.Serializable

@Serializable
data class PasskeyBridgeStart(val url: String, val expires_in: Int = 300)
