/*
 * Lays out a character's text fields as a vertical stack of labelled cards for read-only review.
 * Each field goes through `ReviewCard`, which draws nothing for blank text. The alternate
 * greetings follow in one shared card with a numbered label per entry.
 */
package chat.noko.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import chat.noko.shared.resources.Res
import chat.noko.shared.resources.explore_submit_alt_greeting_label
import chat.noko.shared.resources.explore_submit_alt_greetings_title
import chat.noko.shared.resources.form_description_label
import chat.noko.shared.resources.form_example_dialogue_label
import chat.noko.shared.resources.form_greeting_label
import chat.noko.shared.resources.form_personality_label
import chat.noko.shared.resources.form_scenario_label
import org.jetbrains.compose.resources.StringResource
import org.jetbrains.compose.resources.stringResource

/**
 * Read-only review of a character: one card per non-blank field, then the alternate greetings
 * numbered from 1.
 */
@Composable
fun CharacterReviewSections(
    description: String,
    personality: String,
    scenario: String,
    greetingMessage: String,
    exampleDialogue: String,
    alternateGreetings: List<String>,
) {
    // A blank field's `ReviewCard` emits nothing, so it adds no child and no 12 dp gap to the
    // column.
    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        ReviewCard(Res.string.form_description_label, description)
        ReviewCard(Res.string.form_personality_label, personality)
        ReviewCard(Res.string.form_scenario_label, scenario)
        ReviewCard(Res.string.form_greeting_label, greetingMessage)
        ReviewCard(Res.string.form_example_dialogue_label, exampleDialogue)
        // The whole greetings card is left out for an empty list. Blank entries inside a non-empty
        // list are still shown, unlike the single fields.
        if (alternateGreetings.isNotEmpty()) {
            NokoSectionCard {
                Text(stringResource(Res.string.explore_submit_alt_greetings_title), style = MaterialTheme.typography.titleSmall)
                // Labels count from 1: the first greeting gets `idx + 1` = 1.
                alternateGreetings.forEachIndexed { idx, greeting ->
                    Column {
                        Text(
                            stringResource(Res.string.explore_submit_alt_greeting_label, idx + 1),
                            style = MaterialTheme.typography.labelMedium,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                        )
                        Text(greeting, style = MaterialTheme.typography.bodyMedium)
                    }
                }
            }
        }
    }
}

/** One labelled field; nothing when [text] is blank. */
@Composable
private fun ReviewCard(label: StringResource, text: String) {
    // Whitespace-only text counts as blank, so a field of spaces gets no card.
    if (text.isBlank()) return
    // Label and text sit 4 dp apart, tighter than the 12 dp between cards.
    NokoSectionCard(spacing = 4.dp) {
        Text(stringResource(label), style = MaterialTheme.typography.titleSmall)
        Text(text, style = MaterialTheme.typography.bodyMedium)
    }
}
