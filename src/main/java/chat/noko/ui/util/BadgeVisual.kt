package chat.noko.ui.util

import androidx.compose.ui.graphics.vector.ImageVector

import org.jetbrains.compose.resources.StringResource

/**
 * Pure pairing of a badge slug to an icon, localized label/description, and color role.
 */
data class BadgeVisual(
    val slug: String,
    val icon: ImageVector,
    val label: StringResource,
    val description: StringResource,
    val tone: BadgeTone,
)
