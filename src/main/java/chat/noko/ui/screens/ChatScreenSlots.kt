/*
 * Holds the chat screen's small pieces of slot content (labels, icons, a hint block and a settings
 * sheet) as composable lambdas stored in vals of one object, so each access returns the same
 * lambda instance rather than a new one. Most entries only render a localized string or a Material
 * icon. The AI settings sheet is the exception: it keeps remembered state that switches its body
 * between a settings view and a model list.
 */
package chat.noko.ui.screens

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.outlined.Settings
import androidx.compose.material.icons.outlined.Tune
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import chat.noko.shared.resources.Res
import chat.noko.shared.resources.ai_settings_title
import chat.noko.shared.resources.chat_edit_title
import chat.noko.shared.resources.chat_jump_to_latest
import chat.noko.shared.resources.chat_menu_chat_info
import chat.noko.shared.resources.chat_menu_new_chat
import chat.noko.shared.resources.chat_quota_exceeded_cta
import chat.noko.shared.resources.chat_zen_hint_line1
import chat.noko.shared.resources.chat_zen_hint_line2
import chat.noko.shared.resources.chat_zen_hint_line3
import chat.noko.shared.resources.common_more
import org.jetbrains.compose.resources.stringResource

/**
 * Stateless composable lambdas shared by the chat screen.
 */
internal object ChatScreenSlots {

    val newChatText: @Composable () -> Unit = {
        Text(stringResource(Res.string.chat_menu_new_chat))
    }

    /**
     * A null contentDescription means accessibility services do not announce this icon, so any
     * spoken label has to come from other content around it.
     */
    val newChatIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Filled.Add,
            contentDescription = null,
        )
    }

    val chatInfoText: @Composable () -> Unit = {
        Text(
            text = stringResource(Res.string.chat_menu_chat_info),
        )
    }

    val chatInfoIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Outlined.Tune,
            contentDescription = null,
        )
    }

    val editTitle: @Composable () -> Unit = {
        Text(
            text = stringResource(Res.string.chat_edit_title),
        )
    }

    val aiSettingsIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Outlined.Settings,
            contentDescription = null,
        )
    }

    /**
     * Unlike the Add, Tune and Settings icons, this one has a localized description, which
     * accessibility services read aloud.
     */
    val moreIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Filled.MoreVert,
            contentDescription = stringResource(Res.string.common_more),
        )
    }

    /**
     * The AnimatedVisibilityScope receiver lets this lambda be passed directly as
     * AnimatedVisibility content. The body never uses the receiver. It renders three centered
     * lines inside a full-width column with 24dp horizontal padding.
     */
    val zenHint: @Composable AnimatedVisibilityScope.() -> Unit = {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 24.dp, vertical = 4.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // The first two lines use onSurfaceVariant at 60% alpha. The third line drops to 40%,
            // so it reads as the faintest.
            Text(
                text = stringResource(Res.string.chat_zen_hint_line1),
                style = MaterialTheme.typography.labelSmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.6f),
                textAlign = TextAlign.Center,
            )
            Text(
                text = stringResource(Res.string.chat_zen_hint_line2),
                style = MaterialTheme.typography.labelSmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.6f),
                textAlign = TextAlign.Center,
            )
            Text(
                text = stringResource(Res.string.chat_zen_hint_line3),
                style = MaterialTheme.typography.labelSmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.4f),
                textAlign = TextAlign.Center,
            )
        }
    }

    /**
     * The ColumnScope receiver means the title and the chosen body stack vertically in the
     * caller's column. pickingModel is remembered only while this content stays in composition, so
     * a sheet that is shown again starts back on the settings view.
     */
    val aiSettingsSheet: @Composable ColumnScope.() -> Unit = {
        Text(
            text = stringResource(Res.string.ai_settings_title),
            modifier = Modifier.padding(start = 24.dp, end = 24.dp, bottom = 4.dp),
            style = MaterialTheme.typography.titleLarge,
        )
        // With the full model list unlocked, the picker row swaps the sheet to the list until a
        // model is picked.
        val pickingModel = androidx.compose.runtime.remember { androidx.compose.runtime.mutableStateOf(false) }
        if (pickingModel.value) {
            // Choosing a model clears the flag, which sends the next recomposition back to
            // AiSettingsContent.
            ModelListContent(onModelSelected = { pickingModel.value = false }, modifier = Modifier.padding(bottom = 24.dp))
        } else {
        // The onPickModel callback is the only code that sets the flag to true, switching the body
        // to the model list.
        AiSettingsContent(
            onPickModel = { pickingModel.value = true },
            modifier = Modifier
                .fillMaxWidth()
                .padding(bottom = 24.dp),
        )
        }
    }

    /**
     * The RowScope receiver matches content slots laid out in a row, such as a Material Button's
     * content.
     */
    val quotaExceededCta: @Composable RowScope.() -> Unit = {
        Text(stringResource(Res.string.chat_quota_exceeded_cta))
    }

    /**
     * This shows the same ai_settings_title string that heads aiSettingsSheet, but without the
     * sheet's padding or titleLarge style.
     */
    val aiSettingsText: @Composable () -> Unit = {
        Text(
            text = stringResource(Res.string.ai_settings_title),
        )
    }

    /**
     * Carries the chat_jump_to_latest description, so an icon-only control built from it still has
     * an accessible label.
     */
    val jumpToLatestIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Filled.KeyboardArrowDown,
            contentDescription = stringResource(Res.string.chat_jump_to_latest),
        )
    }
}
