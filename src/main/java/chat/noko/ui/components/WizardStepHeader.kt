/*
 * Draws the header of a multi-step flow: a small indicator line, then a large title picked from
 * the current step index.
 */
package chat.noko.ui.components

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import chat.noko.shared.resources.Res
import chat.noko.shared.resources.explore_submit_modifiers_title
import chat.noko.shared.resources.explore_submit_step_details
import chat.noko.shared.resources.explore_submit_step_identity
import chat.noko.shared.resources.explore_submit_step_indicator
import org.jetbrains.compose.resources.StringResource
import org.jetbrains.compose.resources.stringResource

/** Step indicator plus the title of the current step; any step past the third uses [reviewTitle]. */
@Composable
internal fun WizardStepHeader(
    step: Int,
    stepCount: Int,
    reviewTitle: StringResource,
) {
    // The step is zero-based, so one is added for display: step 0 with stepCount 4 passes 1 and 4
    // to the format string. Nothing checks that step is below stepCount.
    Text(
        stringResource(Res.string.explore_submit_step_indicator, step + 1, stepCount),
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.labelMedium,
    )
    Text(
        stringResource(
            when (step) {
                // Only indices 0, 1 and 2 have fixed titles; every other value, including a
                // negative one, falls through to reviewTitle.
                0 -> Res.string.explore_submit_step_identity
                1 -> Res.string.explore_submit_modifiers_title
                2 -> Res.string.explore_submit_step_details
                else -> reviewTitle
            },
        ),
        style = MaterialTheme.typography.titleLarge,
    )
}
