/*
 * Shows each tag category as a titled row of filter chips and reports a whole new selection set on
 * each accepted click, so the caller must pass that set back in as selected. Selection entries are
 * tag ids, which the two helpers map to display labels.
 */
package chat.noko.ui.screens.explore

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import chat.noko.model.ExploreTag
import chat.noko.model.ExploreTagCategory

/**
 * Renders tag category sections. Works for single-select (per-category) pickers
 * when [singlePerCategory] is true, and for multi-select otherwise.
 */
@Composable
fun ExploreTagSections(
    categories: List<ExploreTagCategory>,
    selected: Set<String>,
    onSelectionChange: (Set<String>) -> Unit,
    modifier: Modifier = Modifier,
    singlePerCategory: Boolean = false,
    maxSelected: Int = Int.MAX_VALUE,
) {
    Column(modifier = modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(16.dp)) {
        categories.forEach { category ->
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // ifBlank also treats whitespace-only titles as blank, so the category id is shown
                // instead.
                Text(
                    text = category.title.ifBlank { category.id },
                    style = MaterialTheme.typography.titleSmall,
                )
                FlowRow(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalArrangement = Arrangement.spacedBy(4.dp),
                ) {
                    category.tags.forEach { tag ->
                        val isSelected = tag.id in selected
                        FilterChip(
                            selected = isSelected,
                            onClick = {
                                val next =
                                    when {
                                        // Deselection is checked first, so clicking a selected
                                        // chip in single-per-category mode clears it rather than
                                        // reselecting it.
                                        isSelected -> selected - tag.id
                                        singlePerCategory -> {
                                            // Drops every tag of this category before adding the
                                            // clicked one, leaving other categories alone:
                                            // selected {a, x}, category {a, b}, click b gives {x,
                                            // b}.
                                            val inCategory = category.tags.map { it.id }.toSet()
                                            (selected - inCategory) + tag.id
                                        }
                                        else -> selected + tag.id
                                    }
                                // Whole-set cap: a change that would exceed maxSelected is ignored.
                                if (next.size <= maxSelected) onSelectionChange(next)
                            },
                            label = { Text(text = tag.label.ifBlank { tag.id }) },
                        )
                    }
                }
            }
        }
    }
}

/**
 * A null list yields an empty map; if a tag id appears in several categories, associate keeps the
 * last label.
 */
fun tagLabelMap(categories: List<ExploreTagCategory>?): Map<String, String> =
    categories.orEmpty().flatMap { it.tags }.associate { tag ->
        tag.id to tag.label.ifBlank { tag.id }
    }

/**
 * Unknown slugs fall back to the slug with only its first character uppercased, so "music" becomes
 * "Music".
 */
fun exploreTagLabel(
    slug: String,
    labels: Map<String, String>,
): String = labels[slug] ?: slug.replaceFirstChar { it.uppercase() }
