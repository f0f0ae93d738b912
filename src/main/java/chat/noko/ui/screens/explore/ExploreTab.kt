package chat.noko.ui.screens.explore

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.animation.ExperimentalSharedTransitionApi
import androidx.compose.animation.SharedTransitionLayout
import androidx.compose.animation.SharedTransitionScope
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.Saver
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.backhandler.BackHandler
import androidx.compose.ui.unit.dp
import chat.noko.core.SettingsManager
import chat.noko.core.api.ExploreApi
import chat.noko.core.api.humanizeException
import chat.noko.model.nokoJson
import chat.noko.shared.resources.Res
import chat.noko.shared.resources.tour_done
import chat.noko.shared.resources.tour_explore_body
import chat.noko.shared.resources.tour_explore_title
import chat.noko.shared.resources.tour_next
import chat.noko.shared.resources.tour_skip
import chat.noko.shared.resources.tour_start_body
import chat.noko.shared.resources.tour_start_title
import chat.noko.shared.resources.tour_welcome_body
import chat.noko.shared.resources.tour_welcome_title
import chat.noko.ui.components.GuideTourOverlay
import chat.noko.ui.components.TourStep
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch
import org.jetbrains.compose.resources.stringResource

// Persists the current sub-route as JSON so it survives state saving.
/**
 * Restore throws if the saved string no longer decodes as an `ExploreDest`; the encoded form must
 * stay compatible across builds that share saved state.
 */
private val exploreDestSaver =
    Saver<ExploreDest, String>(
        save = { nokoJson.encodeToString(ExploreDest.serializer(), it) },
        restore = { nokoJson.decodeFromString(ExploreDest.serializer(), it) },
    )

/**
 * Owns the browse branch's navigation (list → detail, list → filter, list → submit). Back pops
 * within the Explore sub-stack first; at the list it falls through to the app root.
 */
@OptIn(ExperimentalSharedTransitionApi::class)
@Composable
fun ExploreTab(onStartChat: (String) -> Unit = {}) {
    // Saved across recreation through `exploreDestSaver`, so an open detail (with its id) or
    // filter sheet is restored rather than resetting to the list.
    var dest by rememberSaveable(stateSaver = exploreDestSaver) { mutableStateOf<ExploreDest>(ExploreDest.List) }
    // Held with plain `remember`, not saved: list state, selected tags, taxonomy and card cache
    // are rebuilt after process recreation, while `dest` is restored.
    val state = remember { ExploreListState(ExploreApi.shared()) }
    val reduceMotion by SettingsManager.reduceMotion.collectAsState(initial = false)
    // Only ever incremented; its value has no meaning beyond changing the LaunchedEffect key so
    // the load runs again.
    var taxonomyLoadKey by remember { mutableIntStateOf(0) }
    var taxonomyError by remember { mutableStateOf<String?>(null) }

    // Tag-taxonomy load — fires on a fresh state, when the filter sheet is opened without a
    // taxonomy (which bumps `taxonomyLoadKey`), and on the inline retry tap. Failures flow into
    // `taxonomyError`.
    LaunchedEffect(taxonomyLoadKey) {
        // The guard makes re-runs idempotent: once a taxonomy is held, bumping the key (filter
        // open, retry) never refetches, so only a missing or failed load goes to the network.
        if (state.taxonomy != null) return@LaunchedEffect
        // Cleared before the call so a retry drops the previous error message while the request is
        // in flight; the filter screen sees no error until this attempt fails.
        taxonomyError = null
        try {
            state.taxonomy = state.api.tags().categories
        } catch (c: CancellationException) {
            throw c
        } catch (t: Throwable) {
            taxonomyError = humanizeException(t)
        }
    }

    // Rebuilt only when the taxonomy changes. Threaded to both the list (chip labels) and detail
    // (tag chips) so a tag chip renders by name, not slug.
    val tagLabels = remember(state.taxonomy) { tagLabelMap(state.taxonomy) }

    // Claim system/predictive back while a sub-route is showing — popping the Explore sub-stack
    // first, then falling through to the app root at the list.
    BackHandler(enabled = dest != ExploreDest.List) { dest = ExploreDest.List }

    // The SharedTransitionLayout spans the whole sub-stack so the detail root can morph out of a list card.
    Box(modifier = Modifier, contentAlignment = Alignment.TopStart) {
        SharedTransitionLayout {
            AnimatedContent(
                targetState = dest,
                // A cross-fade between sub-routes.
                transitionSpec = { fadeIn() togetherWith fadeOut() },
                label = "explore-tab-nav",
            ) { target ->
                when (target) {
                    ExploreDest.List ->
                        ExploreScreen(
                            state = state,
                            tagLabels = tagLabels,
                            onOpenCharacter = { id -> dest = ExploreDest.Detail(id) },
                            onOpenFilter = {
                                // Lazy-load the taxonomy when the sheet is opened (the key flip
                                // re-runs the LaunchedEffect).
                                if (state.taxonomy == null) taxonomyLoadKey++
                                dest = ExploreDest.Filter
                            },
                            onSubmitCharacter = { dest = ExploreDest.Submit },
                            // Shared-element scopes are withheld when reduce motion is on.
                            sharedScope = if (reduceMotion) null else this@SharedTransitionLayout,
                            animatedScope = if (reduceMotion) null else this@AnimatedContent,
                        )

                    is ExploreDest.Detail ->
                        ExploreDetailScreen(
                            id = target.id,
                            onBack = { dest = ExploreDest.List },
                            tagLabels = tagLabels,
                            cardCache = state.cardCache,
                            onStartChat = onStartChat,
                            // Tag tapped in the detail → fold the slug into the selected-tag set,
                            // replacing any other tag from the same category if known, then back to
                            // the filtered list.
                            onFilterTag = { slug ->
                                val cat = state.taxonomy?.find { it.tags.any { t -> t.id == slug } }
                                val cur = state.selectedTags
                                state.selectedTags =
                                    if (cat != null) {
                                        (cur - cat.tags.map { it.id }.toSet()) + slug
                                    } else {
                                        // With no taxonomy, or a slug that matches no category,
                                        // the slug is simply added; sibling tags from its category
                                        // stay selected because there is nothing to tell which
                                        // ones are siblings.
                                        cur + slug
                                    }
                                dest = ExploreDest.List
                            },
                            sharedScope = if (reduceMotion) null else this@SharedTransitionLayout,
                            animatedScope = if (reduceMotion) null else this@AnimatedContent,
                        )

                    // The filter screen can open with a null taxonomy; it renders from
                    // `taxonomyError` or the eventual load, since the effect may still be running
                    // when this shows.
                    ExploreDest.Filter ->
                        ExploreFilterScreen(
                            taxonomy = state.taxonomy,
                            taxonomyError = taxonomyError,
                            onRetryTaxonomy = {
                                taxonomyLoadKey++
                            },
                            selected = state.selectedTags,
                            onSelectionChange = { state.selectedTags = it },
                            onBack = { dest = ExploreDest.List },
                        )

                    // Both exits return to the list; a submission does not open the new entry.
                    ExploreDest.Submit ->
                        ExploreSubmitScreen(
                            onBack = { dest = ExploreDest.List },
                            onSubmitted = { dest = ExploreDest.List },
                        )
                }
            }
        }

        // Offer the guide tour while it's pending and the list is showing.
        val tourPending by SettingsManager.tourExplorePending.collectAsState(initial = false)
        // Hidden on any sub-route, so the step anchored to "explore_filters" only runs while the
        // list, which holds that target, is on screen.
        if (tourPending && dest == ExploreDest.List) {
            // The finish write is launched in a scope tied to this composition; it is cancelled if
            // the overlay leaves composition before the write completes.
            val tourScope = rememberCoroutineScope()
            GuideTourOverlay(
                steps = listOf(
                    TourStep(null, stringResource(Res.string.tour_welcome_title), stringResource(Res.string.tour_welcome_body)),
                    TourStep("explore_filters", stringResource(Res.string.tour_explore_title), stringResource(Res.string.tour_explore_body)),
                    TourStep(null, stringResource(Res.string.tour_start_title), stringResource(Res.string.tour_start_body)),
                ),
                nextLabel = stringResource(Res.string.tour_next),
                doneLabel = stringResource(Res.string.tour_done),
                skipLabel = stringResource(Res.string.tour_skip),
                onFinish = remember(tourScope) { { completed -> tourScope.launch { finishExploreTour(completed) } } },
            )
        }
    }
}

/** Attaches `renderInSharedTransitionScopeOverlay` plus a fade `animateEnterExit`; returns the
 *  modifier unchanged unless both scopes are present. */
@OptIn(ExperimentalSharedTransitionApi::class)
@Composable
fun Modifier.exploreOverlayUi(
    sharedScope: SharedTransitionScope?,
    animatedScope: AnimatedVisibilityScope?,
): Modifier {
    // Both scopes are needed: the overlay comes from the shared scope and the fade from the
    // animated scope, so with either one absent, as under reduce motion, nothing is attached.
    if (sharedScope == null || animatedScope == null) return this
    val overlay = with(sharedScope) { Modifier.renderInSharedTransitionScopeOverlay(zIndexInOverlay = 1f) }
    val enterExit = with(animatedScope) { Modifier.animateEnterExit(enter = fadeIn(), exit = fadeOut()) }
    return this.then(overlay).then(enterExit)
}

/** Tags the surface as a shared element under [key], clipped to a 14dp rounded corner in the
 *  overlay; returns the modifier unchanged unless both scopes are present. */
@OptIn(ExperimentalSharedTransitionApi::class)
@Composable
fun Modifier.exploreSharedElement(
    sharedScope: SharedTransitionScope?,
    animatedScope: AnimatedVisibilityScope?,
    key: String,
): Modifier {
    // Same rule as `exploreOverlayUi`: with reduce motion on, callers pass null scopes and the
    // surface is drawn as a plain element with no morph.
    if (sharedScope == null || animatedScope == null) return this
    return with(sharedScope) {
        // The key must match on both sides, list card and detail root, for the transition to pair
        // them; a mismatch leaves a plain cross-fade.
        sharedElement(
            sharedContentState = rememberSharedContentState(key = key),
            animatedVisibilityScope = animatedScope,
            clipInOverlayDuringTransition = OverlayClip(RoundedCornerShape(14.dp)),
        )
    }
}
