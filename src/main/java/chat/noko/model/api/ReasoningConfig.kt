package chat.noko.model.api

import kotlinx.serialization.Serializable

/** Reasoning options of a chat request; absent fields leave the choice to the server. */
@Serializable
data class ReasoningConfig(
    val enabled: Boolean? = null,
    val effort: String? = null,
)
