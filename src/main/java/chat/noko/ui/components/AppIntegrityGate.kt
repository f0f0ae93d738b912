/*
 * Blocks the app with a full-screen notice when the platform check reports a non-genuine build.
 * AppIntegrityGate returns false and draws nothing for a genuine build; otherwise it shows
 * NotGenuineScreen, whose action opens a download page, and returns true. NotGenuineScreen fills a
 * shared full-screen message with localized strings and the error-tinted mark.
 */
package chat.noko.ui.components

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.requiredSize
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.unit.dp

import chat.noko.core.platform.isAppGenuine
import chat.noko.shared.resources.Res
import chat.noko.shared.resources.integrity_action
import chat.noko.shared.resources.integrity_body
import chat.noko.shared.resources.integrity_title
import chat.noko.shared.resources.noko_mark
import chat.noko.ui.platform.rememberUrlOpener

import org.jetbrains.compose.resources.painterResource
import org.jetbrains.compose.resources.stringResource

@Composable
fun AppIntegrityGate(): Boolean {
    // remember keeps the result across recompositions, so isAppGenuine runs once while this stays
    // composed and the branch below never flips.
    val genuine = remember { isAppGenuine() }
    if (genuine) return false
    val urlOpener = rememberUrlOpener()
    NotGenuineScreen { urlOpener.open("https://app.example") }
    // True tells the caller the gate now owns the screen and normal content should be skipped.
    return true
}

@Composable
fun NotGenuineScreen(onGetApp: () -> Unit) {
    NokoFullScreenMessage(
        icon = Icons.Rounded.Close,
        title = stringResource(Res.string.integrity_title),
        body = stringResource(Res.string.integrity_body),
        actionLabel = stringResource(Res.string.integrity_action),
        onAction = onGetApp
    ) {
        ErrorTintedMark()
    }
}

@Composable
private fun ErrorTintedMark() {
    // The mark is drawn larger than its box, centered, and tinted with the error color.
    Box(Modifier.size(116.dp), contentAlignment = Alignment.TopStart) {
        // requiredSize overrides the 116dp box constraint, and align(Center) overrides the box's
        // TopStart alignment.
        Image(
            painter = painterResource(Res.drawable.noko_mark),
            contentDescription = null,
            modifier = Modifier.requiredSize(260.dp).align(Alignment.Center),
            colorFilter = ColorFilter.tint(MaterialTheme.colorScheme.error)
        )
    }
}
