/*
 * Builds the account step of onboarding as one scrollable column. When passkeys are not supported
 * it shows only DeviceLinkContent; otherwise it shows a username field, a sign-up button, consent
 * text with tappable Terms and Privacy links, a sign-in action and, in debug builds, server and
 * test tools. All state is hoisted: the caller owns the holders for username input, username
 * error, auth error, busy and signup-initiated, and this code reads them through read helpers and
 * passes them to the submit, sign-in and dev-login runners. The busy flag disables the sign-up,
 * sign-in and skip buttons whenever it is true.
 */
package chat.noko.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.LinkAnnotation
import androidx.compose.ui.text.LinkInteractionListener
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLinkStyles
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp

import chat.noko.core.SettingsManager
import chat.noko.core.auth.PasskeyCeremony
import chat.noko.core.platform.DbgServerChoice
import chat.noko.core.platform.NokoConfig
import chat.noko.shared.resources.Res
import chat.noko.shared.resources.onboarding_account_legal_consent
import chat.noko.shared.resources.onboarding_account_signin_cta
import chat.noko.shared.resources.onboarding_account_signin_prompt
import chat.noko.shared.resources.onboarding_account_signup_prompt
import chat.noko.shared.resources.onboarding_account_username_format
import chat.noko.shared.resources.onboarding_account_username_label
import chat.noko.shared.resources.onboarding_account_username_taken
import chat.noko.shared.resources.onboarding_auth_cancelled
import chat.noko.shared.resources.settings_legal_privacy
import chat.noko.shared.resources.settings_legal_terms
import chat.noko.ui.components.NicknameField
import chat.noko.ui.components.NokoToggleButtonGroup
import chat.noko.ui.platform.NokoHaptics
import chat.noko.ui.platform.UrlOpener
import chat.noko.ui.util.ShakeController

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import org.jetbrains.compose.resources.stringResource

// The onboarding screen's form composable, which lays out the sign-up fields, error text, consent
// links, sign-in prompt and debug tools.
// The helpers it calls (readUsernameInput, onUsernameSubmit, DbgServerToggleGroup, ...) are in
// OnboardingScreenHelpers.kt.
private suspend fun skipCoroutine(
    busyState: MutableState<Boolean>,
    authErrorState: MutableState<String?>,
    signupInitiatedState: MutableState<Boolean>,
) {
    // Dev login with NokoConfig.dbgDevLoginEmail, sharing the busy, error and signup-started states.
    coroutineScope {
        // The runner is built from the three holders and then invoked with this inner scope.
        // Because coroutineScope waits for every child it starts, this function returns only after
        // the dev login and anything it launches have finished, and a failure there propagates to
        // the coroutine that called skipCoroutine.
        OnboardingScreenDevLogin(busyState, authErrorState, signupInitiatedState)(this)
    }
}
/**
 * The sign-in button's ceremony runner. Messages arrive as plain strings
 * because stringResource can only be read during composition, not inside a coroutine.
 */
private suspend fun signInCoroutine(
    passkey: PasskeyCeremony,
    cancelledMsg: String,
    busyState: MutableState<Boolean>,
    authErrorState: MutableState<String?>,
    signupInitiatedState: MutableState<Boolean>,
) {
    // Passkey sign-in (login begin, assertion, finish); a sign-in is not a fresh sign-up.
    coroutineScope {
        // As with skipCoroutine, the runner is invoked with the inner scope, so the caller's
        // coroutine stays suspended until the whole passkey sign-in run and its children have
        // completed.
        OnboardingScreenPasskeySignIn(
            passkey, cancelledMsg, busyState, authErrorState, signupInitiatedState,
        )(this)
    }
}
/**
 * Renders the form from caller-owned state. The same busy, auth-error and signup-initiated holders
 * are shared by sign-up, sign-in and debug skip, so any of those runs updates what all three
 * buttons and the error text show. Coroutines are launched on the scope that is passed in, not on
 * a scope created here.
 */
@Composable
internal fun OnboardingForm(
    passkey: PasskeyCeremony,
    usernameShake: ShakeController,
    haptics: NokoHaptics,
    scope: CoroutineScope,
    usernameInputState: MutableState<String>,
    usernameErrorState: MutableState<String?>,
    authErrorState: MutableState<String?>,
    busyState: MutableState<Boolean>,
    signupInitiatedState: MutableState<Boolean>,
    urlOpener: UrlOpener,
) {
    // verticalScroll comes before padding, so the 24dp inset sits inside the scrolled content and
    // moves with it rather than staying fixed around the viewport.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .verticalScroll(rememberScrollState())
            .padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        // With no passkey support, none of the username, error or busy state is read and no auth
        // coroutine can be started from this form.
        if (!passkey.isSupported) {
            DeviceLinkContent()
        } else {
        Text(
            text = stringResource(Res.string.onboarding_account_signup_prompt),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodyMedium,
        )

        // Username field
        val takenMsg = stringResource(Res.string.onboarding_account_username_taken)
        // The format message serves both as the field's hint and as the message handed to submit.
        val formatMsg = stringResource(Res.string.onboarding_account_username_format)
        // These strings are resolved here because stringResource needs composition. The click
        // lambdas below capture them as plain values and are keyed on them, so a change of
        // language rebuilds the lambdas.
        val cancelledMsg = stringResource(Res.string.onboarding_auth_cancelled)

        // onValueChange is remembered without keys, so one lambda instance survives
        // recompositions. It captures the two holders from the first composition and passes every
        // raw edit, together with those holders, to onUsernameSanitized.
        NicknameField(
            value = readUsernameInput(usernameInputState),
            onValueChange = remember {
                { value: String ->
                    onUsernameSanitized(
                        usernameInputState,
                        usernameErrorState,
                        value,
                    )
                }
            },
            label = stringResource(Res.string.onboarding_account_username_label),
            hint = stringResource(Res.string.onboarding_account_username_format),
            error = readUsernameError(usernameErrorState),
            shake = usernameShake,
        )

        // Auth error display
        val error = readAuthError(authErrorState)
        // The auth error line is composed only while the holder holds a non-null message, so
        // clearing it to null removes the line entirely.
        if (error != null) {
            Text(
                text = error,
                color = MaterialTheme.colorScheme.error,
                style = MaterialTheme.typography.bodySmall,
            )
        }

        // Sign Up button
        val isBusy = readBusy(busyState)
        // isBlank treats whitespace-only input like empty, so "   " keeps the sign-up button
        // disabled just as "" does.
        val usernameEmpty = readUsernameInput(usernameInputState).isBlank()
        // The click lambda is keyed on the collaborators and messages but not on the state
        // holders, which it captures as they were when the lambda was last rebuilt.
        Button(
            onClick = remember(
                haptics,
                formatMsg,
                usernameShake,
                scope,
                passkey,
                cancelledMsg,
                takenMsg,
            ) {
                {
                    // Receives every input the sign-up path needs: feedback (haptics, shake), the
                    // three pre-resolved messages, the launch scope, the passkey ceremony and all
                    // five state holders.
                    onUsernameSubmit(
                        haptics,
                        formatMsg,
                        usernameShake,
                        scope,
                        usernameInputState,
                        usernameErrorState,
                        passkey,
                        cancelledMsg,
                        takenMsg,
                        busyState,
                        authErrorState,
                        signupInitiatedState,
                    )
                }
            },
            modifier = Modifier
                .fillMaxWidth()
                .height(52.dp),
            enabled = !isBusy && !usernameEmpty,
        ) {
            // The busy holder itself is passed, not isBusy, so the button content reads the
            // current value on its own.
            SignupButtonContent(busyState)
        }

        // Legal consent. The Terms and Privacy labels come from the Settings
        // strings and become tappable links inside the consent sentence.
        val termsLabel = stringResource(Res.string.settings_legal_terms)
        // The labels are read first so they can be substituted into the consent template, which
        // guarantees each label text appears verbatim in the finished sentence.
        val privacyLabel = stringResource(Res.string.settings_legal_privacy)
        val consentTemplate = stringResource(
            Res.string.onboarding_account_legal_consent,
            termsLabel,
            privacyLabel,
        )
        val linkStyle = TextLinkStyles(
            style = SpanStyle(
                color = MaterialTheme.colorScheme.primary,
                textDecoration = TextDecoration.Underline,
            ),
        )
        val consentAnnotated = buildAnnotatedString {
            append(consentTemplate)
            listOf(
                termsLabel to "https://messenger.example/tos",
                privacyLabel to "https://messenger.example/privacypolicy",
            ).forEach { (label, url) ->
                val start = consentTemplate.indexOf(label)
                if (start >= 0) {
                    // One listener per URL is remembered across recompositions. Because a listener
                    // is supplied, a tap runs it, which fires haptics and opens the URL through
                    // urlOpener, instead of the default URI handler.
                    val onClick = remember(haptics, urlOpener, url) {
                        LinkInteractionListener {
                            haptics.tap()
                            urlOpener.open(url)
                        }
                    }
                    // The end index is exclusive, so start + label.length spans exactly the
                    // label's characters.
                    addLink(
                        LinkAnnotation.Url(
                            url = url,
                            linkInteractionListener = onClick,
                            styles = linkStyle,
                        ),
                        start,
                        start + label.length,
                    )
                }
            }
        }
        Text(
            text = consentAnnotated,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall,
        )

        // Secondary affordance: sign in with an existing account.
        Text(
            text = stringResource(Res.string.onboarding_account_signin_prompt),
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 4.dp),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            textAlign = TextAlign.Center,
            style = MaterialTheme.typography.bodySmall,
        )
        // Sign-in needs no username, so only the busy flag controls whether this button is
        // enabled.
        TextButton(
            onClick = remember(haptics, scope, passkey, cancelledMsg) {
                {
                    haptics.tap()
                    // The run is launched on the caller's scope. The click only fires haptics and
                    // starts the coroutine, and the busy and error handling happens inside the
                    // runner.
                    scope.launch {
                        signInCoroutine(
                            passkey,
                            cancelledMsg,
                            busyState,
                            authErrorState,
                            signupInitiatedState,
                        )
                    }
                }
            },
            modifier = Modifier.fillMaxWidth(),
            enabled = !readBusy(busyState),
        ) {
            Text(stringResource(Res.string.onboarding_account_signin_cta))
        }

        // Debug server toggle (debug builds only)
        if (NokoConfig.isDebug) {
            // This is local, remembered state that starts collapsed. Because it lives inside the
            // isDebug branch, it resets whenever this part of the form leaves composition.
            val showDebugTools = remember { mutableStateOf(false) }
            TextButton(
                onClick = remember { { writeShowDebugTools(showDebugTools, !readShowDebugTools(showDebugTools)) } },
                modifier = Modifier.align(Alignment.CenterHorizontally),
            ) {
                DebugToolsLabel(showDebugTools)
            }

            if (readShowDebugTools(showDebugTools)) {
                // The initial choice is an explicit NokoConfig.dbgServerChoice if one is set.
                // Otherwise it is LIVE when apiServerBase equals releaseApiServer and LOCAL for
                // any other base. It is remembered inside the expanded section, so collapsing and
                // reopening the tools computes it again.
                val dbgServer = remember {
                    mutableStateOf(
                        NokoConfig.dbgServerChoice
                            ?: if (NokoConfig.apiServerBase == NokoConfig.releaseApiServer) DbgServerChoice.LIVE else DbgServerChoice.LOCAL
                    )
                }
                Text(
                    text = "Debug: server",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.labelSmall,
                )
                NokoToggleButtonGroup(
                    modifier = Modifier.fillMaxWidth(),
                ) {
                    // The toggle group gets the holder, so choosing a server there updates the URL
                    // text and the skip button's visibility below.
                    DbgServerToggleGroup(haptics, scope, dbgServer)
                }
                // Any choice other than LOCAL shows the release server address.
                val serverUrl = if (readDbgServer(dbgServer) == DbgServerChoice.LOCAL)
                    NokoConfig.dbgLocalServerBase
                else
                    NokoConfig.releaseApiServer
                Text(
                    text = serverUrl,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.labelSmall,
                )

                // Simulate a fresh signup through the tour-explore-pending flag.
                val tourArmed = SettingsManager.tourExplorePending.collectAsState(initial = false)
                Spacer(Modifier.height(8.dp))
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // weight(1f) gives the text all the width the switch does not need, so the
                    // switch keeps its natural size at the row's end.
                    Text(
                        text = "Debug: test onboarding\nNext sign-in acts like a fresh signup (Explore + tour).",
                        style = MaterialTheme.typography.labelSmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        modifier = Modifier.weight(1f),
                    )
                    // The switch follows the tourExplorePending flow rather than local state. It
                    // shows off until the flow's first value arrives, and toggling it only hands
                    // the new value to onTourArmedChanged.
                    Switch(
                        checked = readTourArmed(tourArmed),
                        onCheckedChange = remember(haptics, scope) {
                            { value: Boolean -> onTourArmedChanged(haptics, scope, value) }
                        },
                    )
                }

                // Skip passkey — LOCAL debug server only
                if (readDbgServer(dbgServer) == DbgServerChoice.LOCAL) {
                    Spacer(Modifier.height(8.dp))
                    Text(
                        text = "Debug: skip passkey ceremony.",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.labelSmall,
                    )
                    // The skip button is composed only while LOCAL is selected, so switching to
                    // LIVE removes it. Its lambda is keyed only on scope and keeps the holders it
                    // first captured.
                    OutlinedButton(
                        onClick = remember(scope) {
                            {
                                scope.launch {
                                    // Uses the same busy, error and signup-initiated holders as
                                    // the passkey paths, so a skipped login disables the other
                                    // buttons in the same way.
                                    skipCoroutine(
                                        busyState,
                                        authErrorState,
                                        signupInitiatedState,
                                    )
                                }
                            }
                        },
                        modifier = Modifier.fillMaxWidth(),
                        enabled = !readBusy(busyState),
                        content = { Text("Skip passkey (DEBUG)") },
                    )
                }
            } // end if (showDebugTools)
        } // end isDebug
    } // end if (supported)
    } // end OnboardingForm Column
}
