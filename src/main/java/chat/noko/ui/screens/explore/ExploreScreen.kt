/*
 * Renders the Explore catalogue from an ExploreListState owned by the caller. The sort chips and
 * the removable tag row write back into that state. Reading state.pager then returns the same
 * pager, or a new one built for the changed sort or tags. The grid lists the pager's items, and
 * until the pager reports its end it appends a full-width footer. The footer shows a spinner and
 * drives loading of the next page, or shows the pager's error with a Retry button. Opening a card,
 * filtering and submitting are all handed to the caller's callbacks.
 */
package chat.noko.ui.screens.explore

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.animation.ExperimentalSharedTransitionApi
import androidx.compose.animation.SharedTransitionScope
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.FilterList
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.InputChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import chat.noko.model.ExploreCardSummary
import chat.noko.model.ExploreSort
import chat.noko.ui.components.tourAnchor
import kotlinx.coroutines.launch

/**
 * The Explore catalogue: sort selector, filter and submit actions, the selected-tag chips and a
 * paged grid of cards. Paging runs from the grid's footer item, which also performs the first
 * load since it is visible on an empty list.
 */
@OptIn(ExperimentalSharedTransitionApi::class)
@Composable
internal fun ExploreScreen(
    state: ExploreListState,
    tagLabels: Map<String, String>,
    onOpenCharacter: (String) -> Unit,
    onOpenFilter: () -> Unit,
    onSubmitCharacter: () -> Unit,
    sharedScope: SharedTransitionScope?,
    animatedScope: AnimatedVisibilityScope?,
) {
    // Read during composition. sort and selectedTags are snapshot state, so changing either
    // recomposes here, and the getter returns a new pager for the new values. For example, tapping
    // another sort chip replaces the pager the grid and footer read from.
    val pager = state.pager
    val scope = rememberCoroutineScope()
    Column(Modifier.fillMaxSize()) {
        Row(
            Modifier.fillMaxWidth().exploreOverlayUi(sharedScope, animatedScope).padding(horizontal = 16.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Text("Explore", style = MaterialTheme.typography.headlineSmall, modifier = Modifier.weight(1f))
            // Adds one chip per ExploreSort entry, labelled with the raw enum name. Tapping the
            // already selected chip assigns the same value, which keeps the current pager.
            ExploreSort.entries.forEach { sort ->
                FilterChip(
                    selected = state.sort == sort,
                    onClick = { state.sort = sort },
                    label = { Text(sort.name) },
                )
            }
            IconButton(onClick = onOpenFilter, modifier = Modifier.tourAnchor("explore_filters")) {
                Icon(Icons.Filled.FilterList, contentDescription = "Filter")
            }
            IconButton(onClick = onSubmitCharacter) {
                Icon(Icons.Filled.Add, contentDescription = "Submit a character")
            }
        }
        // A tap on a selected tag removes it from the filter.
        if (state.selectedTags.isNotEmpty()) {
            LazyRow(
                contentPadding = PaddingValues(horizontal = 16.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // Slugs come from a Set, so each is unique and usable as the item key. Tapping a
                // chip removes its slug, and the next read of state.pager builds a pager for the
                // remaining tags.
                items(state.selectedTags.toList(), key = { it }) { slug ->
                    InputChip(
                        selected = true,
                        onClick = { state.selectedTags = state.selectedTags - slug },
                        label = { Text(exploreTagLabel(slug, tagLabels)) },
                        trailingIcon = { Icon(Icons.Filled.Close, contentDescription = null) },
                    )
                }
            }
        }
        // Adaptive columns fit as many 160dp-minimum columns as the width inside the padding
        // allows. For example, 400dp wide leaves 368dp, and (368 + 12) / (160 + 12) rounds down to
        // 2 columns.
        LazyVerticalGrid(
            columns = GridCells.Adaptive(160.dp),
            state = state.gridState,
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(16.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // Keyed by card id, so existing cards keep their slots and state when later pages are
            // appended after them.
            items(pager.items, key = { it.id }) { card ->
                ExploreGridCard(card, onOpenCharacter, sharedScope, animatedScope)
            }
            // The footer exists only while more pages may come. Once endReached is true it
            // disappears, and an empty list shows the empty message instead.
            if (!pager.endReached) {
                // No key: a keyed footer would hold the scroll anchor and pull the grid down as pages arrive.
                item(span = { GridItemSpan(maxLineSpan) }) {
                    // With no error the footer loads; with an error it waits for Retry instead of
                    // relaunching on its own.
                    val error = pager.error
                    if (error == null) {
                        Box(Modifier.fillMaxWidth().padding(16.dp), contentAlignment = Alignment.Center) {
                            CircularProgressIndicator()
                        }
                        // Remembered per pager, so the same effect block is reused across footer
                        // recompositions until the pager itself is replaced.
                        val load = remember(pager) { ExploreScreenLoadNextPage(pager) }
                        // Keyed on the item count as well as the pager. When a page lands, the
                        // count changes, and the effect restarts if the footer is still composed
                        // by the grid, loading the next page. For example, 20 items grow to 40,
                        // the key changes, and another page is requested. An unchanged count does
                        // not restart it.
                        LaunchedEffect(pager, pager.items.size, block = load)
                    } else {
                        Column(
                            Modifier.fillMaxWidth().padding(16.dp),
                            horizontalAlignment = Alignment.CenterHorizontally,
                            verticalArrangement = Arrangement.spacedBy(8.dp),
                        ) {
                            Text(error, color = MaterialTheme.colorScheme.onSurfaceVariant)
                            // Retry is launched in the screen's coroutine scope from the click,
                            // not from a LaunchedEffect in the footer.
                            FilledTonalButton(onClick = {
                                scope.launch(block = ExploreScreenRetryNextPage(pager))
                            }) { Text("Retry") }
                        }
                    }
                }
            } else if (pager.items.isEmpty()) {
                // Shown only when the pager has reached its end with no items. A first load still
                // in progress therefore shows the spinner footer, not this message.
                item(key = "empty", span = { GridItemSpan(maxLineSpan) }) {
                    Text(
                        "No characters here yet.",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        modifier = Modifier.padding(24.dp),
                    )
                }
            }
        }
    }
}

/** One grid card: avatar, name, tagline, downloads and a "New" badge for recent cards. */
@OptIn(ExperimentalSharedTransitionApi::class)
@Composable
private fun ExploreGridCard(
    card: ExploreCardSummary,
    onOpenCharacter: (String) -> Unit,
    sharedScope: SharedTransitionScope?,
    animatedScope: AnimatedVisibilityScope?,
) {
    // The shared-element key matches the one ExploreDetailScreen's Scaffold builds for the same
    // id. The whole card is clickable and passes only the id upward.
    Card(
        onClick = { onOpenCharacter(card.id) },
        modifier = Modifier.fillMaxWidth().exploreSharedElement(sharedScope, animatedScope, key = "explore-card-${card.id}"),
        shape = RoundedCornerShape(14.dp),
    ) {
        // Grid cards use only the thumbnail, made square at the column width by aspectRatio(1f).
        ExploreImage(card.avatar.thumb, card.name, Modifier.fillMaxWidth().aspectRatio(1f).clip(RoundedCornerShape(14.dp)))
        Column(Modifier.padding(10.dp), verticalArrangement = Arrangement.spacedBy(2.dp)) {
            // The name is held to one line and the tagline to two. Longer text ends in an ellipsis
            // instead of making the card taller.
            Text(card.name, style = MaterialTheme.typography.titleSmall, maxLines = 1, overflow = TextOverflow.Ellipsis)
            if (card.tagline.isNotBlank()) {
                Text(
                    card.tagline,
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Text("${formatCompactCount(card.downloads)} downloads", style = MaterialTheme.typography.labelSmall)
                if (isNewCard(card.createdAt)) {
                    Text("New", style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.primary)
                }
            }
        }
    }
}
