/*
 * Serializable pair of optional strings, prompt and completion, each null when missing from the
 * input.
 */
package chat.noko.model.api

import kotlinx.serialization.Serializable

@Serializable
data class ModelPricing(val prompt: String? = null, val completion: String? = null)
