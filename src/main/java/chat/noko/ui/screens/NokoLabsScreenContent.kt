/*
 * Builds a labs screen that lists experimental features as read-only toggle rows. Two composable
 * lambdas work together: screenContent lays out a scrolling column with an intro text and a card,
 * and hands experimentsCard to NokoSectionCard as that card's body. All visible text comes from
 * shared string resources through stringResource. Apart from the scroll position remembered inside
 * screenContent, no state is held or shared.
 */
package chat.noko.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Science
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import chat.noko.shared.resources.Res
import chat.noko.shared.resources.noko_labs_cloud_sync
import chat.noko.shared.resources.noko_labs_cloud_sync_desc
import chat.noko.shared.resources.noko_labs_director_mode
import chat.noko.shared.resources.noko_labs_director_mode_desc
import chat.noko.shared.resources.noko_labs_group_chats
import chat.noko.shared.resources.noko_labs_group_chats_desc
import chat.noko.shared.resources.noko_labs_intro
import chat.noko.shared.resources.noko_labs_mood_engine
import chat.noko.shared.resources.noko_labs_mood_engine_desc
import chat.noko.shared.resources.noko_labs_rewind_nudge
import chat.noko.shared.resources.noko_labs_rewind_nudge_desc
import chat.noko.shared.resources.noko_labs_rpg_mode
import chat.noko.shared.resources.noko_labs_rpg_mode_desc
import chat.noko.shared.resources.noko_labs_section_experiments
import chat.noko.shared.resources.noko_labs_world_clock
import chat.noko.shared.resources.noko_labs_world_clock_desc
import chat.noko.ui.components.NokoSectionCard
import chat.noko.ui.components.SectionHeaderRow
import chat.noko.ui.components.SettingToggleRow

import org.jetbrains.compose.resources.stringResource

/**
 * Because the lambdas are vals on an object, each is created once, and the same instance is passed
 * on every recomposition.
 */
object NokoLabsScreenContent {
    /**
     * The ColumnScope receiver means this lambda can only be invoked where a ColumnScope is in
     * effect. A HorizontalDivider sits between consecutive rows only, giving six dividers for
     * seven rows and none after the last. A new row added at the end therefore needs a divider
     * placed before it, not after.
     */
    internal val experimentsCard: @Composable ColumnScope.() -> Unit = {
        SectionHeaderRow(
            icon = Icons.Rounded.Science,
            title = stringResource(Res.string.noko_labs_section_experiments)
        )
        // Experimental features are shown but not wired up: every toggle is
        // off, disabled and ignores changes.
        SettingToggleRow(
            title = stringResource(Res.string.noko_labs_rpg_mode),
            description = stringResource(Res.string.noko_labs_rpg_mode_desc),
            checked = false,
            onCheckedChange = { },
            enabled = false,
        )
        HorizontalDivider()

        SettingToggleRow(
            title = stringResource(Res.string.noko_labs_group_chats),
            description = stringResource(Res.string.noko_labs_group_chats_desc),
            checked = false,
            onCheckedChange = { },
            enabled = false,
        )
        HorizontalDivider()

        SettingToggleRow(
            title = stringResource(Res.string.noko_labs_cloud_sync),
            description = stringResource(Res.string.noko_labs_cloud_sync_desc),
            checked = false,
            onCheckedChange = { },
            enabled = false,
        )
        HorizontalDivider()

        SettingToggleRow(
            title = stringResource(Res.string.noko_labs_director_mode),
            description = stringResource(Res.string.noko_labs_director_mode_desc),
            checked = false,
            onCheckedChange = { },
            enabled = false,
        )
        HorizontalDivider()

        SettingToggleRow(
            title = stringResource(Res.string.noko_labs_mood_engine),
            description = stringResource(Res.string.noko_labs_mood_engine_desc),
            checked = false,
            onCheckedChange = { },
            enabled = false,
        )
        HorizontalDivider()

        SettingToggleRow(
            title = stringResource(Res.string.noko_labs_world_clock),
            description = stringResource(Res.string.noko_labs_world_clock_desc),
            checked = false,
            onCheckedChange = { },
            enabled = false,
        )
        HorizontalDivider()

        SettingToggleRow(
            title = stringResource(Res.string.noko_labs_rewind_nudge),
            description = stringResource(Res.string.noko_labs_rewind_nudge_desc),
            checked = false,
            onCheckedChange = { },
            enabled = false,
        )
    }

    /**
     * Modifier order matters here. The incoming padding and the 16.dp horizontal padding come
     * before verticalScroll, so they shrink the fixed viewport and do not scroll. The bottom
     * padding comes after it, so it is added to the scrolled content and is only seen once the
     * user reaches the end. spacedBy(16.dp) puts 16.dp between the intro and the card but none at
     * the column's edges.
     */
    internal val screenContent: @Composable (PaddingValues) -> Unit = { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .padding(horizontal = 16.dp)
                .verticalScroll(rememberScrollState())
                .padding(bottom = 16.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp)
        ) {
            // The bodyMedium style and the onSurfaceVariant colour set the intro apart as
            // secondary text above the card.
            Text(
                text = stringResource(Res.string.noko_labs_intro),
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )
            // The lambda is passed uninvoked, so NokoSectionCard decides where and when the header
            // and rows are composed.
            NokoSectionCard(content = experimentsCard)
        }
    }
}
