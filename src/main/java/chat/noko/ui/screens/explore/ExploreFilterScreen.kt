/*
 * Shows a scrollable screen for picking explore tags, showing the tag sections, an error with a
 * retry button, or a loading box depending on which taxonomy input is present. The selection is
 * hoisted: the screen keeps no set of its own and reports each new set through onSelectionChange,
 * so the caller must pass it back as selected for the change to appear.
 */
package chat.noko.ui.screens.explore

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import chat.noko.model.ExploreTagCategory
import chat.noko.shared.resources.Res
import chat.noko.shared.resources.explore_filter_clear
import chat.noko.shared.resources.explore_filter_title
import chat.noko.ui.components.NokoErrorRetry
import chat.noko.ui.components.NokoLoadingBox
import chat.noko.ui.components.NokoScreenScaffold
import org.jetbrains.compose.resources.stringResource

/** Filter picker for the explore grid: a full-screen vertical list of tag sections. */
@Composable
fun ExploreFilterScreen(
    taxonomy: List<ExploreTagCategory>?,
    taxonomyError: String?,
    onRetryTaxonomy: () -> Unit,
    selected: Set<String>,
    onSelectionChange: (Set<String>) -> Unit,
    onBack: () -> Unit,
) {
    // The clear action sends an empty set through the same callback the sections use, so the
    // caller handles both kinds of change in one place.
    NokoScreenScaffold(
        title = stringResource(Res.string.explore_filter_title),
        onBack = onBack,
        actions = {
            TextButton(onClick = { onSelectionChange(emptySet()) }) {
                Text(text = stringResource(Res.string.explore_filter_clear))
            }
        },
    ) { padding ->
        Column(
            Modifier
                .fillMaxSize()
                .padding(padding)
                .verticalScroll(rememberScrollState())
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            // Order matters here: a loaded taxonomy wins even when an error string is also set,
            // and the loading box shows only when both are null.
            when {
                // An empty category list still takes this branch, not the loading one.
                taxonomy != null -> ExploreTagSections(
                    categories = taxonomy,
                    selected = selected,
                    onSelectionChange = onSelectionChange,
                )
                taxonomyError != null -> NokoErrorRetry(
                    message = taxonomyError,
                    onRetry = onRetryTaxonomy,
                    modifier = Modifier.fillMaxWidth(),
                )
                else -> NokoLoadingBox(Modifier.fillMaxWidth().padding(vertical = 24.dp))
            }
        }
    }
}
