/*
 * Reads an optional integer from the cached_tokens key, null when the key is missing.
 */
package chat.noko.model.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable data class PromptTokensDetails(@SerialName("cached_tokens") val cachedTokens: Int? = null)
