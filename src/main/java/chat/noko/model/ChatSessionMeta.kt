package chat.noko.model

import kotlinx.serialization.Serializable

/**
 * One saved chat in the recent-chats index: which character it is with, when it changed, and the
 * per-chat choices restored when it is reopened.
 */
@Serializable
data class ChatSessionMeta(
    val id: String,
    val characterId: String,
    val updatedAt: Long,
    val messageCount: Int = 0,
    val pinned: Boolean = false,
    val characterName: String = "",
    val characterAvatarFileName: String? = null,
    val preview: String = "",
    val createdAt: Long = 0L,
    val personaId: String? = null,
    val presetId: String? = null,
    val internalThoughts: Boolean? = null,
    val replyLength: String? = null,
    val unread: Boolean = false,
)
