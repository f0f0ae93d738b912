/*
 * Shows one Explore character by id, drawing first from the shared card cache and then refreshing
 * from the Explore API. A LaunchedEffect keyed on the id and a retry counter fetches the card and
 * writes it to both the cache and this screen's card state. The body picks between the card, an
 * error with a retry action, and a loading box. "Add & chat" and the report dialog each launch a
 * coroutine block that is handed the state holders it needs. The adding and reportSending flags
 * disable their buttons from the tap until those flags are cleared again.
 */
package chat.noko.ui.screens.explore

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.animation.ExperimentalSharedTransitionApi
import androidx.compose.animation.SharedTransitionScope
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.AssistChip
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import chat.noko.core.api.ExploreApi
import chat.noko.core.api.humanizeException
import chat.noko.model.ExploreCard
import chat.noko.shared.resources.Res
import chat.noko.shared.resources.common_back
import chat.noko.shared.resources.common_more
import chat.noko.shared.resources.common_session_expired
import chat.noko.ui.components.CharacterReviewSections
import chat.noko.ui.components.ModifierRules
import chat.noko.ui.components.ModifierRulesSummary
import chat.noko.ui.components.NokoErrorRetry
import chat.noko.ui.components.NokoLoadingBox
import kotlinx.coroutines.launch
import org.jetbrains.compose.resources.stringResource

/**
 * One Explore character: avatar, tagline, tags, modifier rules and authored fields, with
 * "Add & chat" (when [onStartChat] is given) and a report dialog. Tag chips call [onFilterTag]
 * when given; opened from Settings both are null.
 */
@OptIn(ExperimentalSharedTransitionApi::class)
@Composable
fun ExploreDetailScreen(
    id: String,
    onBack: () -> Unit,
    tagLabels: Map<String, String> = emptyMap(),
    cardCache: MutableMap<String, ExploreCard> = remember { mutableStateMapOf() },
    onStartChat: ((String) -> Unit)? = null,
    onFilterTag: ((String) -> Unit)? = null,
    sharedScope: SharedTransitionScope? = null,
    animatedScope: AnimatedVisibilityScope? = null,
) {
    val api = remember { ExploreApi.shared() }
    val scope = rememberCoroutineScope()
    val snackbarHostState = remember { SnackbarHostState() }
    // Keyed on id, so moving to another character starts from that id's cached card, or null. A
    // cache hit renders at once while the fetch below still runs in the background.
    val card: MutableState<ExploreCard?> = remember(id) { mutableStateOf(cardCache[id]) }
    // Also keyed on id, so an error left over from one character never shows on another.
    val loadError = remember(id) { mutableStateOf<String?>(null) }
    // The retry counter. It is a key of the LaunchedEffect below, so each increment reruns the
    // fetch; for example, the first Retry moves it from 0 to 1 and calls api.get(id) again.
    val loadKey = remember(id) { mutableIntStateOf(0) }
    // These flags and texts are remembered without a key. They keep their values if id changes
    // while this composable stays in place.
    val adding = remember { mutableStateOf(false) }
    val addError = remember { mutableStateOf<String?>(null) }
    val menuOpen = remember { mutableStateOf(false) }
    val reportOpen = remember { mutableStateOf(false) }
    val reportText = remember { mutableStateOf("") }
    val reportSending = remember { mutableStateOf(false) }
    // Resolved here because stringResource can only be called during composition. The plain string
    // is then passed into the launched blocks.
    val errSignin = stringResource(Res.string.common_session_expired)
    val reportSentMsg = "Report sent. Thanks for letting us know."

    // Runs on first composition and again whenever id or loadKey changes. A change cancels any
    // fetch still in flight before the new one starts.
    LaunchedEffect(id, loadKey.intValue) {
        // Cleared first, so a retry with no card held shows the loading box instead of the
        // previous error.
        loadError.value = null
        try {
            val loaded = api.get(id)
            // Stored in the shared cache, so reopening this id later renders the card without
            // waiting for the network.
            cardCache[id] = loaded
            card.value = loaded
        } catch (t: Throwable) {
            // A cached card stays on screen; the error only shows when there is nothing to show.
            if (card.value == null) loadError.value = humanizeException(t)
        }
    }

    // The shared-element key has the same "explore-card-<id>" form that ExploreGridCard uses. This
    // pairs the tapped grid card with this screen for the transition.
    Scaffold(
        modifier = Modifier.exploreSharedElement(sharedScope, animatedScope, key = "explore-card-$id"),
        topBar = {
            TopAppBar(
                modifier = Modifier.exploreOverlayUi(sharedScope, animatedScope),
                title = { Text(card.value?.name.orEmpty()) },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = stringResource(Res.string.common_back))
                    }
                },
                actions = {
                    Box {
                        IconButton(onClick = { menuOpen.value = true }) {
                            Icon(Icons.Filled.MoreVert, contentDescription = stringResource(Res.string.common_more))
                        }
                        // The menu has a single item. It closes the menu and opens the report
                        // dialog in one click, so both are never open together.
                        DropdownMenu(expanded = menuOpen.value, onDismissRequest = { menuOpen.value = false }) {
                            DropdownMenuItem(
                                text = { Text("Report") },
                                onClick = { menuOpen.value = false; reportOpen.value = true },
                            )
                        }
                    }
                },
            )
        },
        snackbarHost = { SnackbarHost(snackbarHostState) },
    ) { padding ->
        val c = card.value
        // The card takes precedence over an error. The effect only sets loadError while card is
        // null, so a failed refresh leaves a cached card on screen.
        val err = loadError.value
        when {
            c != null -> Column(
                Modifier.fillMaxSize().padding(padding).verticalScroll(rememberScrollState()).padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(16.dp),
            ) {
                Row(horizontalArrangement = Arrangement.spacedBy(16.dp), verticalAlignment = Alignment.CenterVertically) {
                    // The full image is preferred, and the thumbnail is used when full is blank.
                    // If both are blank, ExploreImage draws its plain placeholder box.
                    ExploreImage(
                        c.avatar.full.ifBlank { c.avatar.thumb },
                        c.name,
                        Modifier.size(120.dp).clip(RoundedCornerShape(14.dp)),
                    )
                    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                        Text(c.name, style = MaterialTheme.typography.headlineSmall)
                        if (c.tagline.isNotBlank()) {
                            Text(c.tagline, style = MaterialTheme.typography.bodyMedium, color = MaterialTheme.colorScheme.onSurfaceVariant)
                        }
                        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            Text("${formatCompactCount(c.downloads)} downloads", style = MaterialTheme.typography.labelMedium)
                            if (isNewCard(c.createdAt)) {
                                Text("New", style = MaterialTheme.typography.labelMedium, color = MaterialTheme.colorScheme.primary)
                            }
                        }
                    }
                }
                // Without a start-chat callback, neither the button nor the add error text is
                // composed.
                if (onStartChat != null) {
                    // adding is set true and addError cleared before the block is launched. The
                    // button is therefore disabled, and shows a spinner instead of its label, from
                    // the first tap until adding is set false again.
                    Button(
                        onClick = {
                            adding.value = true
                            addError.value = null
                            scope.launch(
                                block = ExploreDetailScreenAddAndChat(
                                    errSignin, api, onStartChat, id, addError, adding, card,
                                ),
                            )
                        },
                        enabled = !adding.value,
                        modifier = Modifier.fillMaxWidth(),
                    ) {
                        if (adding.value) CircularProgressIndicator(Modifier.size(18.dp)) else Text("Add & chat")
                    }
                    // Shows whatever addError holds after an attempt. The next tap clears it
                    // before relaunching.
                    addError.value?.let { Text(it, color = MaterialTheme.colorScheme.error) }
                }
                if (c.tags.isNotEmpty()) {
                    // Each tag is a chip labelled through tagLabels. Chips are disabled when
                    // onFilterTag is null, and the click also guards the call with ?.invoke.
                    FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        c.tags.forEach { slug ->
                            AssistChip(
                                onClick = { onFilterTag?.invoke(slug) },
                                enabled = onFilterTag != null,
                                label = { Text(exploreTagLabel(slug, tagLabels)) },
                            )
                        }
                    }
                }
                // Rebuilt from the card's required and blocked modifier lists on every
                // recomposition of this column.
                ModifierRulesSummary(ModifierRules(c.requiredModifiers, c.blockedModifiers))
                CharacterReviewSections(
                    description = c.description,
                    personality = c.personality,
                    scenario = c.scenario,
                    greetingMessage = c.greeting,
                    exampleDialogue = c.exampleDialogue,
                    alternateGreetings = c.altGreetings,
                )
            }
            // Retry only bumps loadKey, and the LaunchedEffect above does the actual refetch.
            err != null -> NokoErrorRetry(err, { loadKey.intValue++ }, Modifier.fillMaxSize().padding(padding))
            else -> NokoLoadingBox(Modifier.fillMaxSize().padding(padding))
        }
    }

    // The dialog is composed only while reportOpen is true. Send and Cancel both act on that same
    // flag.
    if (reportOpen.value) {
        // While a report is sending, outside taps and Cancel are ignored, so the dialog stays open
        // until the launched block clears reportSending or reportOpen. Send needs non-blank reason
        // text and no send already running.
        AlertDialog(
            onDismissRequest = { if (!reportSending.value) reportOpen.value = false },
            title = { Text("Report character") },
            text = {
                OutlinedTextField(
                    value = reportText.value,
                    onValueChange = { reportText.value = it },
                    label = { Text("Reason") },
                    modifier = Modifier.fillMaxWidth(),
                )
            },
            confirmButton = {
                TextButton(
                    onClick = {
                        reportSending.value = true
                        scope.launch(
                            block = ExploreDetailScreenSendReport(
                                snackbarHostState, errSignin, api, id, reportSentMsg, reportText, reportSending, reportOpen,
                            ),
                        )
                    },
                    enabled = reportText.value.isNotBlank() && !reportSending.value,
                ) { Text("Send") }
            },
            dismissButton = {
                TextButton(onClick = { reportOpen.value = false }, enabled = !reportSending.value) { Text("Cancel") }
            },
        )
    }
}
