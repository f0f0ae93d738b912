package chat.noko.core.api

import kotlinx.serialization.Serializable

/**
 * Serialized body holds only the reason text.
 */
@Serializable
private data class ReportRequest(val reason: String)
