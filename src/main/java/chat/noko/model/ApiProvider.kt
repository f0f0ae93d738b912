/*
 * Describes an API provider as a serializable id, display name and base URL, and defines one fixed
 * instance.
 */
package chat.noko.model

import kotlinx.serialization.Serializable

// ── Provider ──────────────────────────────────────────────────────────────────

@Serializable
data class ApiProvider(
    val id: String,
    val name: String,
    val baseUrl: String,
)

/**
 * Id given to the single provider instance below.
 */
const val PROVIDER_ID = "provider"

val provider = ApiProvider(PROVIDER_ID, "OpenRouter", "https://openrouter.ai/api/v1/")
