/*
 * Draws a centred row of two text buttons, terms and privacy, split by a middle dot. Each button
 * gives a tap haptic and then opens its page through the platform URL opener. Both helpers are
 * remembered once per composition and shared by the two click handlers.
 */
package chat.noko.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import chat.noko.shared.resources.Res
import chat.noko.shared.resources.settings_legal_privacy
import chat.noko.shared.resources.settings_legal_terms
import chat.noko.ui.platform.rememberNokoHaptics
import chat.noko.ui.platform.rememberUrlOpener
import org.jetbrains.compose.resources.stringResource

/**
 * Terms and privacy links at the foot of the settings; the same pages the onboarding consent
 * links to.
 */
@Composable
fun LegalLinksRow(modifier: Modifier = Modifier) {
    val haptics = rememberNokoHaptics()
    val urlOpener = rememberUrlOpener()
    Row(
        modifier = modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The haptic fires first so the tap is felt even while the opener hands off to another
        // app.
        TextButton(onClick = { haptics.tap(); urlOpener.open("https://messenger.example/tos") }) {
            Text(stringResource(Res.string.settings_legal_terms), style = MaterialTheme.typography.labelMedium)
        }
        // The dot is plain text, not a button, so only the two labels respond to taps.
        Text("·", color = MaterialTheme.colorScheme.onSurfaceVariant)
        TextButton(onClick = { haptics.tap(); urlOpener.open("https://messenger.example/privacypolicy") }) {
            Text(stringResource(Res.string.settings_legal_privacy), style = MaterialTheme.typography.labelMedium)
        }
    }
}
