package chat.noko.shared

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import chat.noko.core.SettingsManager
import chat.noko.core.auth.AuthManager
import chat.noko.core.auth.AuthState
import chat.noko.ui.components.AppIntegrityGate
import chat.noko.ui.components.UpdateAvailablePrompt
import chat.noko.ui.components.UpdateSunsetGate
import chat.noko.ui.screens.BiometricAuthScreen
import chat.noko.ui.screens.OnboardingScreen
import chat.noko.ui.screens.SuspendedScreen

// Picks the app's top-level screen: init error, init progress, onboarding, or the signed-in shell.
@Composable
internal fun NokoDesktopAppContent(initError: MutableState<String?>, inited: MutableState<Boolean>, onboardingComplete: MutableState<Boolean?>) {
    // Branch order matters. An init error wins even once inited is true, and nothing below renders
    // until init succeeds.
    when {
        // Padded so a long error message wraps inside the window instead of running to its edges.
        initError.value != null -> Box(modifier = Modifier.fillMaxSize().padding(24.dp), contentAlignment = Alignment.Center) {
            Text(
                text = "Init failed:\n${initError.value}",
                color = MaterialTheme.colorScheme.error,
            )
        }
        // While init runs, onboardingComplete is never read, so a null there during init cannot
        // reach the onboarding branch.
        !inited.value -> Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            Text("Initializing…", color = MaterialTheme.colorScheme.onBackground)
        }
        // Only an explicit false shows onboarding. A null value, meaning not yet known, falls
        // through to the sunset gate and auth branches.
        onboardingComplete.value == false -> {
            // Setting true recomposes into the else branch, so onboarding is not shown again in
            // this composition.
            OnboardingScreen(onComplete = { onboardingComplete.value = true })
        }
        else -> {
            // SUNSET GATE — see UpdateSunsetGate. Checked before the Suspended/signed-in
            // branches, so nothing else renders while it is active.
            // The integrity gate comes first; desktop builds report genuine and draw nothing.
            if (AppIntegrityGate() || UpdateSunsetGate()) {
                // Blocking screen rendered; the signed-in shell below is skipped.
            } else {
            // QUIET UPDATE PROMPT — see UpdateAvailablePrompt. Shown before the shell.
            UpdateAvailablePrompt()
            // The state is collected only in this branch. Each change recomposes and swaps between
            // the suspended, signed-out and shell screens.
            val authState by AuthManager.state.collectAsState()
            // Binding authState to s lets the smart cast work, so s.reason can be read in the
            // Suspended branch.
            when (val s = authState) {
                is AuthState.Suspended -> SuspendedScreen(
                    reason = s.reason,
                    onUseDifferentAccount = { AuthManager.dismissSuspended() },
                )
                is AuthState.SignedOut -> {
                    // Here onComplete does nothing, so this screen is left only when
                    // AuthManager.state moves off SignedOut.
                    OnboardingScreen(onComplete = {}, signInOnly = true)
                }
                else -> {
                    // The biometric lock asks once per start while the setting is on; where there
                    // are no biometrics (desktop) it turns the setting off and lets the shell through.
                    val biometricAuth by SettingsManager.biometricAuth.collectAsState(false)
                    // This has no key and lives only while this branch stays composed. Leaving it,
                    // for example through sign-out or suspension, drops the state, so the
                    // biometric screen asks again on return.
                    val unlocked = remember { mutableStateOf(false) }
                    // Turning the setting on after unlocking does not lock again, because unlocked
                    // is already true.
                    if (biometricAuth && !unlocked.value) BiometricAuthScreen(onSuccess = { unlocked.value = true }) else NokoTabShell()
                }
            }
            }
        }
    }
}

/**
 * Full-window Surface with the theme background behind whatever screen NokoDesktopAppContent
 * picks. It also sets the default content color for text drawn inside.
 */
@Composable
internal fun NokoDesktopAppSurface(
    initError: MutableState<String?>,
    inited: MutableState<Boolean>,
    onboardingComplete: MutableState<Boolean?>,
) {
    Surface(
        modifier = Modifier.fillMaxSize(),
        color = MaterialTheme.colorScheme.background,
    ) {
        NokoDesktopAppContent(initError, inited, onboardingComplete)
    }
}
