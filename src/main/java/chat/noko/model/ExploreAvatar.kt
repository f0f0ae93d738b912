package chat.noko.model

import kotlinx.serialization.Serializable

// ── Explore ───────────────────────────────────────────────────────────────────

@Serializable
data class ExploreAvatar(
    val thumb: String = "",
    val full:  String = "",
)
