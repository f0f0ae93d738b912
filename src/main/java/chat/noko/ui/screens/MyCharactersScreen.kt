/*
 * Shows the signed-in creator's submitted character cards, driven by one set of remembered states:
 * loading, error, cards, pendingDelete and deleting. The screen, the load blocks and the delete
 * block all read and write these same states. A load starts once on first composition and again
 * from the retry button. The body shows a spinner, an error, an empty message or the list, checked
 * in that order. A confirm dialog appears whenever pendingDelete holds a card, and its confirm
 * button launches the delete coroutine.
 */
package chat.noko.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import chat.noko.core.api.ExploreApi
import chat.noko.core.api.ExploreApiException
import chat.noko.core.api.MineCard
import chat.noko.core.auth.AuthManager
import chat.noko.shared.resources.Res
import chat.noko.shared.resources.account_my_characters
import chat.noko.shared.resources.common_delete
import chat.noko.shared.resources.common_session_expired
import chat.noko.shared.resources.my_characters_delete_body
import chat.noko.shared.resources.my_characters_delete_title
import chat.noko.shared.resources.my_characters_empty
import chat.noko.shared.resources.my_characters_error_load
import chat.noko.shared.resources.my_characters_status_approved
import chat.noko.shared.resources.my_characters_status_pending
import chat.noko.shared.resources.my_characters_status_rejected
import chat.noko.shared.resources.my_characters_status_removed
import chat.noko.ui.components.NokoConfirmDialog
import chat.noko.ui.components.NokoErrorRetry
import chat.noko.ui.components.NokoLoadingBox
import chat.noko.ui.components.NokoScreenScaffold
import chat.noko.ui.platform.rememberNokoHaptics
import chat.noko.ui.screens.explore.ExploreImage

import kotlinx.coroutines.launch

import org.jetbrains.compose.resources.getString
import org.jetbrains.compose.resources.stringResource

/**
 * "My characters" — the creator's submitted cards (pending/approved/rejected/removed)
 * with rejection reasons, and delete.
 * Approved cards open their detail page; delete asks first.
 */
@Composable
fun MyCharactersScreen(onBack: () -> Unit, onOpenCharacter: (String) -> Unit) {
    // The retry and delete callbacks run outside composition, so they launch their coroutines on
    // this scope, which is tied to the screen's lifetime.
    val scope = rememberCoroutineScope()
    // remember keeps one api reference across recompositions instead of calling
    // ExploreApi.shared() on every pass.
    val api = remember { ExploreApi.shared() }
    // Starts true so the first frame shows the loading box, rather than briefly showing the
    // empty-list message before the first fetch finishes.
    val loading = remember { mutableStateOf(true) }
    // Holds the message text that is already resolved and ready to show; any non-null value
    // replaces the list with the error view.
    val error = remember { mutableStateOf<String?>(null) }
    val cards = remember { mutableStateOf<List<MineCard>>(emptyList()) }
    // The card waiting for delete confirmation; null keeps the dialog hidden.
    val pendingDelete = remember { mutableStateOf<MineCard?>(null) }
    // While true, the dialog's confirm button is disabled and dismissing it is ignored, so the
    // dialog can be neither confirmed again nor closed.
    val deleting = remember { mutableStateOf(false) }

    // The key is Unit, so this block runs once when the screen enters composition and does not run
    // again on recomposition.
    LaunchedEffect(Unit, block = MyCharactersScreenLoadCharacters(api, loading, error, cards))

    // it is the scaffold's inner padding; applying it to the Box keeps the content clear of the
    // scaffold's bars.
    NokoScreenScaffold(stringResource(Res.string.account_my_characters), onBack) {
        Box(Modifier.fillMaxSize().padding(it)) {
            // The order matters: while loading is true the spinner shows even if error is set, and
            // an error hides the empty message.
            when {
                loading.value -> NokoLoadingBox()
                // The retry callback builds the same block from the same four states as the
                // initial LaunchedEffect.
                error.value != null -> NokoErrorRetry(error.value!!, {
                    scope.launch(block = MyCharactersScreenLoadCharacters(api, loading, error, cards))
                }, Modifier.fillMaxSize())
                // This branch is reached only when loading is false, error is null and the list
                // holds no cards.
                cards.value.isEmpty() -> Text(
                    stringResource(Res.string.my_characters_empty),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    textAlign = TextAlign.Center,
                    modifier = Modifier.align(Alignment.Center).padding(24.dp),
                )
                else -> LazyColumn(
                    Modifier.fillMaxSize(),
                    contentPadding = PaddingValues(16.dp),
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    // Reading cards.value once here means the count, keys, content types and row
                    // content all index the same list.
                    val list = cards.value
                    // The keys come from each card's id, so a row's state follows its card rather
                    // than its position; removing the first of three cards shifts the other two up
                    // without reusing the removed row's state.
                    items(
                        list.size,
                        key = MyCharactersScreenItemKey({ (it as MineCard).id }, list),
                        contentType = MyCharactersScreenItemContentType(
                            MyCharactersScreenNullContentType, list,
                        ),
                    ) { i ->
                        MyCharactersScreenCardItem(list, onOpenCharacter, pendingDelete)
                            .invoke(this, i)
                    }
                }
            }
        }
    }

    // The dialog sits outside the scaffold and exists only while a card is pending; card is that
    // captured value, used for the name in the message and for the delete call.
    pendingDelete.value?.let { card ->
        NokoConfirmDialog(
            title = { Text(stringResource(Res.string.my_characters_delete_title)) },
            message = { Text(stringResource(Res.string.my_characters_delete_body, card.name)) },
            confirmLabel = stringResource(Res.string.common_delete),
            onConfirm = {
                scope.launch(block = MyCharactersScreenDeleteCharacter(api, card, deleting, cards, pendingDelete, error))
            },
            onDismiss = { if (!deleting.value) pendingDelete.value = null },
            destructive = true,
            confirmEnabled = !deleting.value,
        )
    }
}

/**
 * Draws one row of the list: the row opens only for approved cards, while the delete button
 * appears for every status.
 */
@Composable
internal fun MyCharacterCard(card: MineCard, onOpen: () -> Unit, onDelete: () -> Unit) {
    val haptics = rememberNokoHaptics()
    Card(modifier = Modifier.fillMaxWidth(), colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceContainer)) {
        // Tapping the row is disabled for any status other than "approved", so pending, rejected
        // and removed rows neither open nor give haptic feedback.
        Row(
            Modifier
                .fillMaxWidth()
                .clickable(enabled = card.status == "approved") { haptics.tap(); onOpen() }
                .padding(12.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The thumbnail is clipped to a 56dp square with 12dp rounded corners.
            ExploreImage(card.avatar.thumb, card.name, Modifier.size(56.dp).clip(RoundedCornerShape(12.dp)))
            // weight(1f) gives the text column the width left between the fixed-size image and the
            // delete button, so a long name ends in an ellipsis instead of pushing the button out
            // of the row.
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                Text(card.name, style = MaterialTheme.typography.titleMedium, maxLines = 1, overflow = TextOverflow.Ellipsis)
                StatusChip(card.status)
                // The reason shows only for rejected cards whose reason contains non-whitespace
                // text, and is cut to two lines.
                if (card.status == "rejected" && card.rejectionReason.isNotBlank()) {
                    Text(
                        card.rejectionReason,
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
            }
            // The delete button is its own click target, so it still works on rows whose own tap
            // is disabled.
            IconButton(onClick = {
                haptics.tap()
                onDelete()
            }) {
                Icon(
                    Icons.Outlined.Delete,
                    contentDescription = stringResource(Res.string.common_delete),
                    tint = MaterialTheme.colorScheme.error,
                )
            }
        }
    }
}

/**
 * Maps a status string to container colour, content colour and label; any value other than
 * "approved", "pending" or "rejected" falls to the else branch and shows as removed in error
 * colours.
 */
@Composable
private fun StatusChip(status: String) {
    val (container, content, label) = when (status) {
        "approved" -> Triple(MaterialTheme.colorScheme.primaryContainer, MaterialTheme.colorScheme.onPrimaryContainer, stringResource(Res.string.my_characters_status_approved))
        "pending" -> Triple(MaterialTheme.colorScheme.tertiaryContainer, MaterialTheme.colorScheme.onTertiaryContainer, stringResource(Res.string.my_characters_status_pending))
        "rejected" -> Triple(MaterialTheme.colorScheme.errorContainer, MaterialTheme.colorScheme.onErrorContainer, stringResource(Res.string.my_characters_status_rejected))
        else -> Triple(MaterialTheme.colorScheme.errorContainer, MaterialTheme.colorScheme.onErrorContainer, stringResource(Res.string.my_characters_status_removed))
    }
    // RoundedCornerShape(50) rounds each corner by 50 percent, which gives the chip fully rounded
    // pill ends.
    Surface(shape = RoundedCornerShape(50), color = container, contentColor = content) {
        Text(label, modifier = Modifier.padding(horizontal = 8.dp, vertical = 2.dp), style = MaterialTheme.typography.labelMedium)
    }
}

/**
 * Loads the creator's own submissions into [cards]. A null token means the session could not be
 * refreshed: the expired-session message replaces the list. Only ExploreApiException messages are
 * shown as they are; any other failure falls back to the generic load-error string.
 */
internal suspend fun loadCharacters(
    api: ExploreApi,
    loading: MutableState<Boolean>,
    error: MutableState<String?>,
    cards: MutableState<List<MineCard>>,
) {
    // Both are reset before the call, so the spinner shows and an old error no longer covers the
    // list.
    loading.value = true
    error.value = null
    try {
        // A token is obtained before every load; a null token skips the api call and leaves cards
        // as they were.
        val token = AuthManager.ensureFreshAccess()
        if (token == null) error.value = getString(Res.string.common_session_expired)
        else cards.value = api.myCharacters(token)
    } catch (t: Throwable) {
        // An ExploreApiException with a null message also gets the generic string, because the
        // safe call yields null and the elvis falls through.
        error.value = (t as? ExploreApiException)?.message ?: getString(Res.string.my_characters_error_load)
    } finally {
        // Because this runs in finally, loading is cleared after success, an expired session or a
        // thrown failure alike; without it the screen would stay on the spinner.
        loading.value = false
    }
}
