package chat.noko.ui.util

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Brush
import androidx.compose.material.icons.filled.WorkspacePremium
import androidx.compose.material.icons.rounded.Science

import chat.noko.shared.resources.Res
import chat.noko.shared.resources.account_badge_creator
import chat.noko.shared.resources.account_badge_creator_desc
import chat.noko.shared.resources.account_badge_halo
import chat.noko.shared.resources.account_badge_halo_desc
import chat.noko.shared.resources.account_badge_beta_tester
import chat.noko.shared.resources.account_badge_beta_tester_desc

/**
 * Compose-side presentation metadata for a badge slug. Maps `slug` to a
 * vector, a localized label and description, and a tone.
 *
 * Returns `null` for slugs without a known visual.
 */
internal fun badgeVisual(slug: String): BadgeVisual? = when (slug) {
    "halo" -> BadgeVisual(
        slug = slug,
        icon = Icons.Filled.WorkspacePremium,
        label = Res.string.account_badge_halo,
        description = Res.string.account_badge_halo_desc,
        tone = BadgeTone.PRIMARY,
    )
    "creator" -> BadgeVisual(
        slug = slug,
        icon = Icons.Filled.Brush,
        label = Res.string.account_badge_creator,
        description = Res.string.account_badge_creator_desc,
        tone = BadgeTone.SECONDARY,
    )
    "beta_tester" -> BadgeVisual(
        slug = slug,
        icon = Icons.Rounded.Science,
        label = Res.string.account_badge_beta_tester,
        description = Res.string.account_badge_beta_tester_desc,
        tone = BadgeTone.TERTIARY,
    )
    else -> null
}
