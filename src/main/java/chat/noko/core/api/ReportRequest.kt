/*
 * Serializable body holding one required reason string, since it has no default value.
 */
package chat.noko.core.api

import kotlinx.serialization.Serializable

@Serializable
internal data class ReportRequest(val reason: String)
