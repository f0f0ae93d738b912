/*
 * Serializable wrapper around a list of ModelInfo; the list is empty when the data field is
 * missing.
 */
package chat.noko.model.api

import kotlinx.serialization.Serializable

@Serializable data class ModelsResponse(val data: List<ModelInfo> = emptyList())
