/*
 * Serializable request body holding a single handle string, encoded under the field name handle.
 */
package chat.noko.core.auth

import kotlinx.serialization.Serializable

@Serializable
data class HandleRequest(val handle: String)
