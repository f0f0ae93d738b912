package chat.noko.model.api

import kotlinx.serialization.Serializable

/** User persona on the wire: a name and an optional description. */
@Serializable
data class WirePersona(
    val name: String,
    val description: String = ""
)
