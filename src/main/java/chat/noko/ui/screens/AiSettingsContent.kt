/*
 * Shows the AI settings screen, with a model section and a reply-modifier section, all built from
 * `SettingsManager` flows collected as Compose state. Each user change plays a haptic and then
 * launches a suspend block on the composition's coroutine scope, so the UI updates when the flows
 * emit again. While a chat is in progress, the chat's own values for internal thoughts and reply
 * length are shown and both controls are locked. The model section depends on
 * `NokoConfig.flagModelsUnlock`: it shows either a picker row that hands off to the caller or one
 * fixed card for `MODEL_ID_YUME`. `switchModel` stores a model choice and then aligns the preset
 * to it.
 */
package chat.noko.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch

import chat.noko.core.SettingsManager
import chat.noko.core.platform.NokoConfig
import chat.noko.model.MODEL_ID_YUME
import chat.noko.model.REPLY_LENGTH_AUTO
import chat.noko.model.friendlyModelName
import chat.noko.shared.resources.Res
import chat.noko.shared.resources.ai_settings_mid_chat_hint
import chat.noko.shared.resources.ai_settings_model_none
import chat.noko.shared.resources.ai_settings_model_title
import chat.noko.shared.resources.ai_settings_modifier_auto_format
import chat.noko.shared.resources.ai_settings_modifier_auto_format_desc
import chat.noko.shared.resources.ai_settings_modifier_internal_thoughts
import chat.noko.shared.resources.ai_settings_modifier_internal_thoughts_desc
import chat.noko.shared.resources.ai_settings_section_modifiers
import chat.noko.ui.components.NokoSectionCard
import chat.noko.ui.components.ReplyLengthRow
import chat.noko.ui.components.SettingToggleRow
import chat.noko.ui.platform.rememberNokoHaptics

import org.jetbrains.compose.resources.stringResource

/**
 * AI settings: model selection and reply modifiers.
 */
@Composable
fun AiSettingsContent(
    onPickModel: () -> Unit = {},
    modifier: Modifier = Modifier,
) {
    val scope = rememberCoroutineScope()
    val haptics = rememberNokoHaptics()

    // These initial values are shown until each flow first emits, so no model counts as selected
    // and no name is shown at first.
    val selectedModelId by SettingsManager.selectedModelId.collectAsState("")
    val selectedModelName by SettingsManager.selectedModelName.collectAsState("")
    val liveInternalThoughts by SettingsManager.internalThoughts.collectAsState(false)
    val liveReplyLength by SettingsManager.replyLength.collectAsState(REPLY_LENGTH_AUTO)
    // There is no initial value here, and the code only checks `== true`, so a null or false value
    // is treated as "no chat in progress".
    val midChatActive by SettingsManager.midChatActive.collectAsState()
    // While a chat is active, its own overrides win; unset ones fall back to the live settings.
    val activeChatInternalThoughts by SettingsManager.activeChatInternalThoughts.collectAsState()
    val activeChatReplyLength by SettingsManager.activeChatReplyLength.collectAsState()
    // An override of false wins over a live value of true, but a null override falls back to the
    // live value, which is why `?:` is used rather than a plain boolean check.
    val internalThoughts = if (midChatActive == true) {
        activeChatInternalThoughts ?: liveInternalThoughts
    } else {
        liveInternalThoughts
    }
    val replyLength = if (midChatActive == true) {
        activeChatReplyLength ?: liveReplyLength
    } else {
        liveReplyLength
    }
    // Both flags default to true, so the combined toggle starts checked before the stored values
    // arrive.
    val trimEmojis by SettingsManager.nokoPolkitTrimEmojis.collectAsState(true)
    val structureActions by SettingsManager.nokoPolkitStructureActions.collectAsState(true)
    // The toggle shows on only when both stored flags are true. For example, trimEmojis true with
    // structureActions false shows off.
    val autoFormat = trimEmojis && structureActions

    Column(
        modifier = modifier.padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        NokoSectionCard(spacing = 8.dp) {
            Text(
                stringResource(Res.string.ai_settings_model_title),
                style = MaterialTheme.typography.titleMedium,
            )
            // When this flag is set, any model can be picked on a separate screen through
            // `onPickModel`. Otherwise only the one fixed model card can be chosen here.
            if (NokoConfig.flagModelsUnlock) {
                // `isBlank` also catches whitespace-only names, which then show the "none" text
                // instead.
                val displayName = if (selectedModelName.isBlank()) {
                    stringResource(Res.string.ai_settings_model_none)
                } else {
                    selectedModelName
                }
                ModelPickerRow(selectedName = displayName) {
                    haptics.tap()
                    onPickModel()
                }
            } else {
                // The card is marked selected only when the stored id equals `MODEL_ID_YUME`
                // exactly. It stays unmarked while the id is still the initial empty string.
                ModelCard(
                    model = curatedOfflineModelInfo(MODEL_ID_YUME),
                    isSelected = MODEL_ID_YUME == selectedModelId,
                ) {
                    haptics.confirm()
                    // The save runs on a coroutine, so the card's selected state changes only
                    // after `selectedModelId` emits the new id.
                    scope.launch(block = AiSettingsScreenSwitchToYume())
                }
            }
        }

        NokoSectionCard {
            Text(
                stringResource(Res.string.ai_settings_section_modifiers),
                style = MaterialTheme.typography.titleMedium,
            )
            // The toggle is disabled mid-chat because the value it shows then may come from the
            // chat's override, not from the setting it would save.
            SettingToggleRow(
                title = stringResource(Res.string.ai_settings_modifier_internal_thoughts),
                description = stringResource(Res.string.ai_settings_modifier_internal_thoughts_desc),
                checked = internalThoughts,
                onCheckedChange = {
                    if (it) haptics.toggleOn() else haptics.toggleOff()
                    scope.launch(block = AiSettingsScreenSaveInternalThoughts(it))
                },
                enabled = midChatActive != true,
            )
            // The hint appears only while the controls are locked, to explain why they cannot be
            // changed.
            if (midChatActive == true) {
                Text(
                    stringResource(Res.string.ai_settings_mid_chat_hint),
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
            HorizontalDivider()
            // It is locked mid-chat for the same reason as the internal thoughts toggle.
            ReplyLengthRow(
                selected = replyLength,
                enabled = midChatActive != true,
                onSelect = {
                    haptics.tap()
                    scope.launch(block = AiSettingsScreenSaveReplyLength(it))
                },
            )
            HorizontalDivider()
            // This toggle has no enabled flag, so it stays editable during a chat. Setting it one
            // way passes that value to a single save block, which covers both stored flags.
            SettingToggleRow(
                title = stringResource(Res.string.ai_settings_modifier_auto_format),
                description = stringResource(Res.string.ai_settings_modifier_auto_format_desc),
                checked = autoFormat,
                onCheckedChange = {
                    if (it) haptics.toggleOn() else haptics.toggleOff()
                    scope.launch(block = AiSettingsScreenSaveAutoFormat(it))
                },
            )
        }
    }
}

/**
 * Draws a full-width tappable row that shows the current model name with a trailing arrow.
 */
@Composable
private fun ModelPickerRow(
    selectedName: String,
    onClick: () -> Unit,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable { onClick() }
            .padding(vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // `weight(1f)` lets the name take all the free width, which pushes the arrow to the end of
        // the row.
        Text(
            selectedName,
            modifier = Modifier.weight(1f),
            style = MaterialTheme.typography.bodyLarge,
        )
        // A null content description leaves the arrow out of accessibility output, so only the
        // name is read.
        Icon(
            Icons.AutoMirrored.Filled.KeyboardArrowRight,
            contentDescription = null,
            tint = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
}

/**
 * Must be called from a coroutine. It stores the id with its friendly name, then aligns the preset
 * to the same id, in that order.
 */
internal suspend fun switchModel(newId: String) {
    SettingsManager.setSelectedModel(newId, friendlyModelName(newId), null)
    SettingsManager.alignPresetToModel(newId)
}
