package chat.noko.ui.screens

import androidx.compose.material3.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import chat.noko.core.SettingsManager
import chat.noko.core.auth.AuthManager
import chat.noko.core.auth.AuthState
import chat.noko.model.PersonaEntry
import chat.noko.model.PersonaType
import chat.noko.ui.platform.rememberNokoHaptics
import chat.noko.ui.platform.rememberUrlOpener
import chat.noko.ui.util.rememberShakeController
import kotlin.uuid.Uuid
import kotlinx.coroutines.flow.first

@Composable
fun OnboardingScreen(
    onComplete: () -> Unit,
    signInOnly: Boolean = false,
) {
    val scope = rememberCoroutineScope()
    val haptics = rememberNokoHaptics()
    val urlOpener = rememberUrlOpener()
    val authState = AuthManager.state.collectAsState()
    val authError = remember { mutableStateOf<String?>(null) }
    val busy = remember { mutableStateOf(false) }
    val usernameInput = remember { mutableStateOf("") }
    val usernameError = remember { mutableStateOf<String?>(null) }
    val usernameShake = rememberShakeController()
    val signupInitiated = remember { mutableStateOf(false) }

    // Effect key: the completion effect below re-runs whenever the auth state changes.
    val authStateValue = authState.value

    // React to any sign-in regardless of which entry point kicked it off;
    // this effect is the completion path.
    LaunchedEffect(authStateValue) {
        // Exits unless the state is SignedIn with a non-null user; keyed on the state, the effect
        // relaunches on a later sign-in.
        val signedIn = readAuthState(authState) as? AuthState.SignedIn ?: return@LaunchedEffect
        val user = signedIn.user ?: return@LaunchedEffect

        // Sign-in-only mode: finish as soon as a signed-in user is present.
        if (signInOnly) {
            // This skips the username, persona, tour and onboarding-complete writes entirely.
            onComplete()
            return@LaunchedEffect
        }

        // A null or blank nickname becomes empty, which skips both the username and the starter
        // persona, yet onboarding is still marked complete.
        val nickname = user.nickname?.trim().orEmpty()

        // Store the signed-in user's nickname as the account username.
        if (nickname.isNotEmpty()) {
            SettingsManager.setAccountUsername(nickname)
        }

        // Seed a starter persona named after the username when none exists
        // yet, and select it.
        val existing = SettingsManager.allEntries.first()
        // Any persona entry blocks seeding, even an unselected one; entries of other types do not
        // count.
        val hasPersona = existing.any { it.type == PersonaType.PERSONA }
        if (!hasPersona && nickname.isNotEmpty()) {
            val newPersona = PersonaEntry(
                id = Uuid.random().toString(),
                type = PersonaType.PERSONA,
                name = nickname,
                description = "",
            )
            SettingsManager.saveEntry(newPersona)
            // Saved before selecting, so the selected id names a stored entry.
            SettingsManager.setSelectedPersonaId(newPersona.id)
        }

        // Only fresh sign-ups get flagged for the guided tours.
        if (readSignupInitiated(signupInitiated)) {
            OnboardingHandoff.noteFreshSignup()
            SettingsManager.setToursPending()
        }

        // Marked complete only after every write above; the caller is notified last.
        SettingsManager.setOnboardingComplete()
        onComplete()
    }

    Scaffold { scaffoldPadding ->
        OnboardingScaffoldContent(
            usernameShake, haptics, scope, usernameInput, usernameError, authError,
            busy, signupInitiated, urlOpener, scaffoldPadding,
        )
    }
}
