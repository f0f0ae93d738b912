package chat.noko.model.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** The character profile sent with a chat request; empty fields are omitted when encoded. */
@Serializable
data class WireCharacter(
    val name: String,
    val description: String = "",
    val personality: String = "",
    val scenario: String = "",
    @SerialName("example_dialogue") val exampleDialogue: String = "",
)
