/*
 * Renders the suspended-account message as one NokoFullScreenMessage with localized title, body
 * and action label; its action forwards straight to onUseDifferentAccount.
 */
package chat.noko.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Block
import androidx.compose.runtime.Composable

import chat.noko.shared.resources.Res
import chat.noko.shared.resources.account_suspended_action
import chat.noko.shared.resources.account_suspended_desc
import chat.noko.shared.resources.account_suspended_reason_prefix
import chat.noko.shared.resources.account_suspended_title
import chat.noko.ui.components.NokoFullScreenMessage

import org.jetbrains.compose.resources.stringResource

@Composable
fun SuspendedScreen(
    reason: String?,
    onUseDifferentAccount: () -> Unit
) {
    NokoFullScreenMessage(
        icon = Icons.Rounded.Block,
        title = stringResource(Res.string.account_suspended_title),
        body = stringResource(Res.string.account_suspended_desc),
        actionLabel = stringResource(Res.string.account_suspended_action),
        onAction = onUseDifferentAccount,
        detail = reason?.takeIf { it.isNotBlank() }?.let {
            // A null, empty or whitespace-only reason leaves detail null; any other reason is
            // appended unchanged after the localized prefix, so "spam" becomes prefix followed
            // directly by "spam", with no separator added here.
            stringResource(Res.string.account_suspended_reason_prefix) + it
        }
    )
}
