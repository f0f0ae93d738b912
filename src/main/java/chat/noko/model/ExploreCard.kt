/*
 * Models one explore card as a kotlinx.serialization data class, and maps the snake_case JSON keys
 * onto camelCase properties with @SerialName.
 */
package chat.noko.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only id and name lack defaults, so decoding needs just those two keys. For example,
 * {"id":"a","name":"b"} gives empty strings, empty lists, downloads 0 and a default ExploreAvatar,
 * and createdAt stays an unparsed string.
 */
@Serializable
data class ExploreCard(
    val id:                   String,
    val name:                 String,
    val tagline:              String = "",
    val description:          String = "",
    val personality:          String = "",
    val scenario:             String = "",
    val greeting:             String = "",
    @SerialName("example_dialogue")
    val exampleDialogue:      String = "",
    @SerialName("alt_greetings")
    val altGreetings:         List<String> = emptyList(),
    val tags:                 List<String> = emptyList(),
    @SerialName("required_modifiers")
    val requiredModifiers:    List<ModifierConstraint> = emptyList(),
    @SerialName("blocked_modifiers")
    val blockedModifiers:     List<String> = emptyList(),
    val avatar:               ExploreAvatar = ExploreAvatar(),
    val downloads:            Long = 0,
    @SerialName("created_at")
    val createdAt:            String = "",
)
