/*
 * Lets a user edit and review per-modifier rules, stored as a ModifierRules value that holds a
 * `required` list of ModifierConstraint entries (id plus optional value) and a `blocked`
 * collection of ids. The stateFor, withState and withRequiredValue extensions turn that pair of
 * collections into one three-way state per modifier and back, and every edit returns a new copy.
 * ModifierRulesEditor walks MODIFIER_CATALOG, works out each row's state, and sends a rebuilt
 * rules object up through onRulesChange. ModifierRulesSummary lists the current rules, and the
 * label helpers map known ids and values to localized strings. modifierRulesSaver lets the rules
 * survive as a JSON string.
 */
package chat.noko.ui.components

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.ExperimentalMaterial3ExpressiveApi
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.saveable.Saver
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import chat.noko.model.ModifierConstraint
import chat.noko.model.ModifierDescriptor
import chat.noko.model.ModifierKind
import chat.noko.model.MODIFIER_CATALOG
import chat.noko.model.MODIFIER_ID_AUTO_FORMAT
import chat.noko.model.MODIFIER_ID_INTERNAL_THOUGHTS
import chat.noko.model.MODIFIER_ID_REPLY_LENGTH
import chat.noko.model.REPLY_LENGTH_AUTO
import chat.noko.model.REPLY_LENGTH_LONG
import chat.noko.model.REPLY_LENGTH_SHORT
import chat.noko.model.nokoJson
import chat.noko.shared.resources.Res
import chat.noko.shared.resources.ai_settings_modifier_auto_format
import chat.noko.shared.resources.ai_settings_modifier_auto_format_desc
import chat.noko.shared.resources.ai_settings_modifier_internal_thoughts
import chat.noko.shared.resources.ai_settings_modifier_internal_thoughts_desc
import chat.noko.shared.resources.ai_settings_modifier_reply_length
import chat.noko.shared.resources.ai_settings_modifier_reply_length_desc
import chat.noko.shared.resources.ai_settings_reply_length_auto
import chat.noko.shared.resources.ai_settings_reply_length_long
import chat.noko.shared.resources.ai_settings_reply_length_long_warning
import chat.noko.shared.resources.ai_settings_reply_length_short
import chat.noko.shared.resources.explore_submit_modifier_required_value
import chat.noko.shared.resources.explore_submit_modifier_state_any
import chat.noko.shared.resources.explore_submit_modifier_state_blocked
import chat.noko.shared.resources.explore_submit_modifier_state_required
import chat.noko.shared.resources.explore_submit_modifiers_desc
import chat.noko.shared.resources.explore_submit_modifiers_title
import chat.noko.shared.resources.explore_submit_review_no_rules
import chat.noko.ui.platform.rememberNokoHaptics
import org.jetbrains.compose.resources.stringResource


/**
 * Encodes the rules to a JSON string with nokoJson and the generated serializer so saveable state
 * can hold them. On restore, a string that does not decode makes decodeFromString throw.
 */
val modifierRulesSaver = Saver<ModifierRules, String>(
    save = { nokoJson.encodeToString(ModifierRules.serializer(), it) },
    restore = { nokoJson.decodeFromString(ModifierRules.serializer(), it) },
)

/**
 * Required is checked first, so an id that sits in both `required` and `blocked` reads as
 * REQUIRED. Edits made through withState never put an id in both.
 */
fun ModifierRules.stateFor(id: String): ModifierConstraintState = when {
    required.any { it.id == id } -> ModifierConstraintState.REQUIRED
    id in blocked -> ModifierConstraintState.BLOCKED
    else -> ModifierConstraintState.ANY
}

/**
 * Works in two steps: it removes the id from both collections, then adds it to the one that
 * matches the new state. This keeps each id in at most one place. As a side effect, any value that
 * was chosen earlier is lost.
 */
fun ModifierRules.withState(
    descriptor: ModifierDescriptor,
    state: ModifierConstraintState,
): ModifierRules {
    // filterNot drops every required entry with this id, duplicates included. Subtracting from
    // `blocked` removes the id.
    val cleared = copy(
        required = required.filterNot { it.id == descriptor.id },
        blocked = blocked - descriptor.id,
    )
    return when (state) {
        ModifierConstraintState.ANY -> cleared
        // The new entry goes at the end of `required` and takes the descriptor's first value, or
        // null if `values` is empty. For example, if the values are [short, auto, long], choosing
        // REQUIRED starts the value at short, even if long was chosen before.
        ModifierConstraintState.REQUIRED -> cleared.copy(
            required = cleared.required + ModifierConstraint(
                id = descriptor.id,
                value = descriptor.values.firstOrNull(),
            ),
        )
        // BLOCKED adds only the id, because blocked rules carry no value.
        ModifierConstraintState.BLOCKED -> cleared.copy(blocked = cleared.blocked + descriptor.id)
    }
}

/**
 * Replaces the value on every required entry with this id. If the id is not required, the result
 * has the same contents, so a value cannot be set without first choosing REQUIRED.
 */
fun ModifierRules.withRequiredValue(id: String, value: String): ModifierRules =
    copy(required = required.map { if (it.id == id) it.copy(value = value) else it })

@Composable
fun ModifierRulesEditor(
    rules: ModifierRules,
    onRulesChange: (ModifierRules) -> Unit,
) {
    // The haptics handle is remembered once, and both callbacks below tap it before sending a
    // change.
    val haptics = rememberNokoHaptics()
    Text(
        text = stringResource(Res.string.explore_submit_modifiers_desc),
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.bodyMedium,
    )
    NokoSectionCard {
        // Rows follow catalog order, with a divider between rows but not above the first. Rules
        // whose ids are not in the catalog are kept in `rules` but get no row here.
        MODIFIER_CATALOG.forEachIndexed { index, descriptor ->
            if (index > 0) HorizontalDivider()
            val state = rules.stateFor(descriptor.id)
            // This lookup feeds the row its current chosen value. It is null when the modifier is
            // not required.
            val constraint = rules.required.firstOrNull { it.id == descriptor.id }
            // Both callbacks build from the `rules` snapshot of this composition. The caller must
            // pass the new rules back in, or the next edit starts from stale data and undoes the
            // previous one.
            ModifierConstraintRow(
                descriptor = descriptor,
                state = state,
                onStateChange = { newState ->
                    haptics.tap()
                    onRulesChange(rules.withState(descriptor, newState))
                },
                requiredValue = constraint?.value,
                onRequiredValueChange = { value ->
                    haptics.tap()
                    onRulesChange(rules.withRequiredValue(descriptor.id, value))
                },
            )
        }
    }
}

@Composable
fun ModifierRulesSummary(rules: ModifierRules) {
    NokoSectionCard {
        Text(
            text = stringResource(Res.string.explore_submit_modifiers_title),
            style = MaterialTheme.typography.titleMedium,
        )
        // The empty-state text shows only when both collections are empty. A rule of either kind
        // hides it.
        if (rules.required.isEmpty() && rules.blocked.isEmpty()) {
            Text(
                text = stringResource(Res.string.explore_submit_review_no_rules),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodyMedium,
            )
        } else {
            // Required entries come first, in list order and in the primary color. When a value is
            // set, its label is added to the row.
            rules.required.forEach { constraint ->
                RuleSummaryRow(
                    title = modifierTitle(constraint.id),
                    stateLabel = stringResource(Res.string.explore_submit_modifier_state_required),
                    valueLabel = constraint.value?.let { modifierValueLabel(constraint.id, it) },
                    color = MaterialTheme.colorScheme.primary,
                )
            }
            // Blocked ids follow in the error color and never show a value.
            rules.blocked.forEach { id ->
                RuleSummaryRow(
                    title = modifierTitle(id),
                    stateLabel = stringResource(Res.string.explore_submit_modifier_state_blocked),
                    valueLabel = null,
                    color = MaterialTheme.colorScheme.error,
                )
            }
        }
    }
}

@Composable
fun RuleSummaryRow(
    title: String,
    stateLabel: String,
    valueLabel: String?,
    color: Color,
) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(text = title, modifier = Modifier.weight(1f), style = MaterialTheme.typography.bodyMedium)
        Text(
            text = valueLabel?.let { "$stateLabel · $it" } ?: stateLabel,
            color = color,
            style = MaterialTheme.typography.labelLarge,
        )
    }
}

@Composable
fun modifierTitle(id: String): String = when (id) {
    MODIFIER_ID_AUTO_FORMAT -> stringResource(Res.string.ai_settings_modifier_auto_format)
    MODIFIER_ID_REPLY_LENGTH -> stringResource(Res.string.ai_settings_modifier_reply_length)
    MODIFIER_ID_INTERNAL_THOUGHTS -> stringResource(Res.string.ai_settings_modifier_internal_thoughts)
    else -> id
}

@Composable
fun modifierDescription(id: String): String = when (id) {
    MODIFIER_ID_AUTO_FORMAT -> stringResource(Res.string.ai_settings_modifier_auto_format_desc)
    MODIFIER_ID_REPLY_LENGTH -> stringResource(Res.string.ai_settings_modifier_reply_length_desc)
    MODIFIER_ID_INTERNAL_THOUGHTS -> stringResource(Res.string.ai_settings_modifier_internal_thoughts_desc)
    else -> ""
}

@Composable
fun modifierValueLabel(id: String, value: String): String = when {
    id == MODIFIER_ID_REPLY_LENGTH && value == REPLY_LENGTH_SHORT ->
        stringResource(Res.string.ai_settings_reply_length_short)
    id == MODIFIER_ID_REPLY_LENGTH && value == REPLY_LENGTH_AUTO ->
        stringResource(Res.string.ai_settings_reply_length_auto)
    id == MODIFIER_ID_REPLY_LENGTH && value == REPLY_LENGTH_LONG ->
        stringResource(Res.string.ai_settings_reply_length_long)
    else -> value
}

@OptIn(ExperimentalMaterial3ExpressiveApi::class)
@Composable
fun ReplyLengthRow(
    selected: String,
    enabled: Boolean,
    onSelect: (String) -> Unit,
) {
    // When the row is disabled, the title and description colors are dimmed to 38% alpha. The
    // toggle buttons handle their own look through `enabled`.
    val titleColor = if (enabled)
        MaterialTheme.colorScheme.onSurface
    else
        MaterialTheme.colorScheme.onSurface.copy(alpha = 0.38f)
    val descColor = if (enabled)
        MaterialTheme.colorScheme.onSurfaceVariant
    else
        MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.38f)
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(
            text = stringResource(Res.string.ai_settings_modifier_reply_length),
            color = titleColor,
        )
        Text(
            text = stringResource(Res.string.ai_settings_modifier_reply_length_desc),
            color = descColor,
            style = MaterialTheme.typography.bodySmall,
        )
        // The buttons follow this fixed order. nokoButtonPositionForIndex gets the index and the
        // count of 3 so each button can take its place in the group.
        val options = listOf(
            REPLY_LENGTH_SHORT,
            REPLY_LENGTH_AUTO,
            REPLY_LENGTH_LONG,
        )
        NokoToggleButtonGroup(
            modifier = Modifier.fillMaxWidth(),
        ) {
            // onSelect runs only when a button becomes checked, so tapping does not clear the
            // choice. Which button is checked comes only from the caller's `selected`.
            options.forEachIndexed { index, value ->
                NokoToggleButton(
                    checked = value == selected,
                    onCheckedChange = { if (it) onSelect(value) },
                    position = nokoButtonPositionForIndex(index, options.size),
                    modifier = Modifier.weight(1f),
                    enabled = enabled,
                ) {
                    Text(
                        text = modifierValueLabel(MODIFIER_ID_REPLY_LENGTH, value),
                        maxLines = 1,
                    )
                }
            }
        }
        // The long-reply warning shows whenever long is selected, even when the row is disabled.
        if (selected == REPLY_LENGTH_LONG) {
            Text(
                text = stringResource(Res.string.ai_settings_reply_length_long_warning),
                color = MaterialTheme.colorScheme.error,
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
}

@OptIn(ExperimentalMaterial3ExpressiveApi::class)
@Composable
fun ModifierConstraintRow(
    descriptor: ModifierDescriptor,
    state: ModifierConstraintState,
    onStateChange: (ModifierConstraintState) -> Unit,
    requiredValue: String? = null,
    onRequiredValueChange: (String) -> Unit = {},
) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(text = modifierTitle(descriptor.id))
        Text(
            text = modifierDescription(descriptor.id),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall,
        )
        // The list order sets the button order: ANY, REQUIRED, BLOCKED. Each label is resolved
        // here so that the loop can destructure the pairs.
        val states = listOf(
            ModifierConstraintState.ANY to stringResource(Res.string.explore_submit_modifier_state_any),
            ModifierConstraintState.REQUIRED to stringResource(Res.string.explore_submit_modifier_state_required),
            ModifierConstraintState.BLOCKED to stringResource(Res.string.explore_submit_modifier_state_blocked),
        )
        NokoToggleButtonGroup(
            modifier = Modifier.fillMaxWidth(),
        ) {
            // Like ReplyLengthRow, only a newly checked state is reported. The checked button
            // always mirrors the `state` passed in.
            states.forEachIndexed { index, (value, label) ->
                NokoToggleButton(
                    checked = value == state,
                    onCheckedChange = { if (it) onStateChange(value) },
                    position = nokoButtonPositionForIndex(index, states.size),
                    modifier = Modifier.weight(1f),
                ) {
                    Text(
                        text = label,
                        maxLines = 1,
                    )
                }
            }
        }
        // The value picker animates in only for CHOICE modifiers in the REQUIRED state. Blocked or
        // optional rules, and other kinds, show no value choice.
        AnimatedVisibility(
            visible = descriptor.kind == ModifierKind.CHOICE &&
                state == ModifierConstraintState.REQUIRED,
        ) {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(
                    text = stringResource(Res.string.explore_submit_modifier_required_value),
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                NokoToggleButtonGroup(
                    modifier = Modifier.fillMaxWidth(),
                ) {
                    // There is one button per descriptor value. If requiredValue is null or
                    // matches no value, no button is checked, and an empty `values` list gives an
                    // empty group.
                    descriptor.values.forEachIndexed { index, value ->
                        NokoToggleButton(
                            checked = value == requiredValue,
                            onCheckedChange = { if (it) onRequiredValueChange(value) },
                            position = nokoButtonPositionForIndex(index, descriptor.values.size),
                            modifier = Modifier.weight(1f),
                        ) {
                            Text(
                                text = modifierValueLabel(descriptor.id, value),
                                maxLines = 1,
                            )
                        }
                    }
                }
            }
        }
    }
}
