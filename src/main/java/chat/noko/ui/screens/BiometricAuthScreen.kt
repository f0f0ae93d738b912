/*
 * Puts a biometric lock in front of the app at start-up. Each value of an attempt counter starts
 * one system prompt. The result either lets the app through, gives reject feedback, or hands off
 * to a follow-up step when biometrics cannot be used. The counter is the only state, and tapping
 * Unlock increments it, which restarts the prompt.
 */
package chat.noko.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Fingerprint
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import chat.noko.ui.platform.BiometricResult
import chat.noko.ui.platform.rememberBiometricAuthenticator
import chat.noko.ui.platform.rememberNokoHaptics
import kotlinx.coroutines.launch

/**
 * Biometric lock at start: prompts on entry and on Retry. Success calls [onSuccess]; when
 * biometrics are unavailable the lock is turned off and the app continues, so losing biometrics
 * never locks the user out.
 */
@Composable
fun BiometricAuthScreen(onSuccess: () -> Unit) {
    val scope = rememberCoroutineScope()
    val haptics = rememberNokoHaptics()
    val auth = rememberBiometricAuthenticator()
    // The counter is used only as the effect key below and as the value the Unlock button
    // increments.
    val attempt = remember { mutableIntStateOf(0) }

    // Runs once on first show with 0, and again after every Unlock tap, because a changed key
    // cancels the running effect and starts a new prompt.
    LaunchedEffect(attempt.intValue) {
        when (auth.authenticate("Unlock Noko", "Confirm it's you", "Cancel")) {
            BiometricResult.Success -> onSuccess()
            // A failed match only gives reject feedback; the lock screen stays until Unlock starts
            // another attempt.
            BiometricResult.Failed -> haptics.reject()
            // The follow-up runs in the screen's scope rather than in this effect, so a later
            // change of the attempt key does not cancel it.
            BiometricResult.Unavailable -> scope.launch(block = BiometricAuthScreenDisableAndContinue(onSuccess))
        }
    }

    Column(
        Modifier.fillMaxSize().padding(32.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Icon(Icons.Rounded.Fingerprint, contentDescription = null, modifier = Modifier.size(72.dp))
        Text("Noko is locked", style = MaterialTheme.typography.headlineSmall)
        Button(onClick = { attempt.intValue++ }) { Text("Unlock") }
    }
}
