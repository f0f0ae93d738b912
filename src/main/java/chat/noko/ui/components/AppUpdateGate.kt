package chat.noko.ui.components

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.SystemUpdate
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.LaunchedEffect
import chat.noko.core.SettingsManager
import chat.noko.core.UpdateManager
import chat.noko.core.compareVersions
import chat.noko.shared.resources.Res
import chat.noko.shared.resources.update_action
import chat.noko.shared.resources.update_available_body
import chat.noko.shared.resources.update_downloading
import chat.noko.shared.resources.update_failed
import chat.noko.shared.resources.update_later
import chat.noko.shared.resources.update_sunset_body
import chat.noko.shared.resources.update_sunset_title
import chat.noko.ui.platform.rememberAppUpdater
import chat.noko.ui.platform.rememberUrlOpener
import kotlinx.coroutines.launch
import org.jetbrains.compose.resources.stringResource
import androidx.compose.runtime.rememberCoroutineScope

/**
 * Version-sunset gate. Once [chat.noko.core.UpdateManager] reports this
 * build is past its sunset, the whole UI is replaced by a non-dismissible
 * full-screen update prompt ([NokoFullScreenMessage]).
 *
 * Returns true while the gate is showing, so callers can short-circuit the
 * rest of their composition.
 */
@Composable
fun UpdateSunsetGate(): Boolean {
    // Keyed on Unit, so the refresh runs once when this first enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) { UpdateManager.refresh() }
    val update by UpdateManager.state.collectAsState()
    // Returns false without drawing anything when there is no state yet or the build is not past
    // its sunset, so callers keep composing the normal UI.
    val sunset = update?.takeIf { it.sunset } ?: return false
    SunsetScreen(sunset)
    return true
}

/**
 * Soft update prompt — a dismissable dialog shown when a newer release
 * exists. Driven by the same [UpdateManager.state]; dismissal is remembered
 * per version.
 */
@Composable
fun UpdateAvailablePrompt() {
    val update by UpdateManager.state.collectAsState()
    // Nothing is drawn unless a state exists and reports an update available.
    val state = update?.takeIf { it.updateAvailable } ?: return
    UpdatePrompt(state)
}

/**
 * Drives the per-platform update action and the shared install-progress /
 * failure state. Scoped to [state]'s download URL so fetching a new update
 * resets any prior progress.
 */
@Composable
private fun rememberUpdateAction(state: UpdateManager.UpdateState): UpdateAction {
    val updater = rememberAppUpdater()
    val urlOpener = rememberUrlOpener()
    val scope = rememberCoroutineScope()
    // Keyed on the download URL only, so recompositions with the same URL keep the same
    // UpdateAction and its progress, while a new URL starts a fresh one with reset progress and
    // failure state.
    return remember(state.url) {
        // The launcher closure runs the update work in this composable's scope, so it is cancelled
        // when the prompt or gate leaves composition.
        UpdateAction(state.url, updater, { url -> urlOpener.open(url) }) { block -> scope.launch { block() } }
    }
}

@Composable
private fun UpdatePrompt(state: UpdateManager.UpdateState) {
    val dismissed by SettingsManager.updateDismissedVersion.collectAsState(initial = null)
    // Hidden until a dismissed version is known, and for releases that were already dismissed.
    val dismissedVersion = dismissed ?: return
    // Shown only when the latest release is strictly newer than the dismissed version; an equal or
    // older latest stays hidden, so dismissing one release does not hide a later one.
    if (compareVersions(state.latest, dismissedVersion) <= 0) return
    val action = rememberUpdateAction(state)
    // A separate scope is used for the dismiss write so it does not depend on the scope held
    // inside the remembered action.
    val scope = rememberCoroutineScope()

    NokoConfirmDialog(
        icon = { Icon(Icons.Rounded.SystemUpdate, contentDescription = null) },
        message = {
            Column {
                Text(stringResource(Res.string.update_available_body, state.latest))
                if (action.downloading) {
                    val progress = action.progress
                    // A negative progress means the total size is not known, so the indeterminate
                    // bar is shown instead of a fraction.
                    if (progress < 0f) {
                        LinearProgressIndicator(modifier = Modifier
                            .fillMaxWidth()
                            .padding(top = 12.dp))
                    } else {
                        LinearProgressIndicator(
                            progress = { progress },
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(top = 12.dp),
                        )
                    }
                }
                if (action.failed) {
                    Text(
                        stringResource(Res.string.update_failed),
                        modifier = Modifier.padding(top = 8.dp),
                        color = MaterialTheme.colorScheme.error,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }
        },
        confirmLabel = stringResource(Res.string.update_action),
        onConfirm = { action.run() },
        onDismiss = {
            // Ignore a dismiss racing an in-flight download.
            if (!action.downloading) scope.launch { dismissUpdateVersion(state) }
        },
        // Keep the prompt up while installing so the user can't dismiss an in-flight install.
        dismissEnabled = !action.downloading,
        dismissLabel = stringResource(Res.string.update_later),
    )
}

@Composable
private fun SunsetScreen(state: UpdateManager.UpdateState) {
    val action = rememberUpdateAction(state)
    // Downloading is checked before failure, so progress text takes priority whenever both flags
    // are set.
    val body = when {
        action.downloading ->
            stringResource(
                Res.string.update_downloading,
                (action.progress.coerceAtLeast(0f) * 100).toInt(),
            )
        action.failed -> stringResource(Res.string.update_failed)
        else -> stringResource(Res.string.update_sunset_body)
    }
    NokoFullScreenMessage(
        icon = Icons.Rounded.SystemUpdate,
        title = stringResource(Res.string.update_sunset_title),
        body = body,
        actionLabel = stringResource(Res.string.update_action),
        onAction = { action.run() },
        iconTint = MaterialTheme.colorScheme.primary,
    )
}
