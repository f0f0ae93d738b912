/*
 * Holds the onboarding screen's glue between Compose state and actions: one-line accessors that
 * read or write the value of state holders the caller owns, handlers for username entry and for
 * the debug and tour toggles, and small composables for button content. Submitting a username
 * trims and checks it locally. It then either shows an error with a shake or launches the passkey
 * sign-up in the caller's scope. The toggle handlers play haptics first and then launch a save in
 * the background. The busy holder that SignupButtonContent reads is also passed through to the
 * sign-up call.
 */
package chat.noko.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material3.Icon
import androidx.compose.material3.LoadingIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import chat.noko.core.auth.AuthState
import chat.noko.core.auth.PasskeyCeremony
import chat.noko.core.platform.DbgServerChoice
import chat.noko.shared.resources.Res
import chat.noko.shared.resources.onboarding_account_signup_button
import chat.noko.ui.components.NokoToggleButton
import chat.noko.ui.components.nokoButtonPositionForIndex
import chat.noko.ui.platform.NokoHaptics
import chat.noko.ui.util.ShakeController
import chat.noko.ui.util.isValidNickname
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import org.jetbrains.compose.resources.stringResource

/**
 * Each read/write helper below only gets or sets .value on the holder it is given. The holders are
 * created and owned by the caller, and a read done during composition makes that composable
 * recompose when the value changes.
 */
internal fun readShowDebugTools(showDebugTools: MutableState<Boolean>): Boolean = showDebugTools.value

internal fun writeShowDebugTools(showDebugTools: MutableState<Boolean>, value: Boolean) {
    showDebugTools.value = value
}

internal fun readDbgServer(dbgServer: MutableState<DbgServerChoice>): DbgServerChoice = dbgServer.value

internal fun writeDbgServer(dbgServer: MutableState<DbgServerChoice>, value: DbgServerChoice) {
    dbgServer.value = value
}

internal fun readTourArmed(tourArmed: androidx.compose.runtime.State<Boolean>): Boolean = tourArmed.value

internal fun readReduceMotion(reduceMotion: androidx.compose.runtime.State<Boolean>): Boolean = reduceMotion.value

internal fun readAuthState(authState: androidx.compose.runtime.State<AuthState>): AuthState = authState.value

internal fun readAuthError(authError: MutableState<String?>): String? = authError.value

internal fun writeAuthError(authError: MutableState<String?>, value: String?) {
    authError.value = value
}

internal fun readBusy(busy: MutableState<Boolean>): Boolean = busy.value

internal fun writeBusy(busy: MutableState<Boolean>, value: Boolean) {
    busy.value = value
}

internal fun readUsernameInput(usernameInput: MutableState<String>): String = usernameInput.value

internal fun writeUsernameInput(usernameInput: MutableState<String>, value: String) {
    usernameInput.value = value
}

internal fun readUsernameError(usernameError: MutableState<String?>): String? = usernameError.value

internal fun writeUsernameError(usernameError: MutableState<String?>, value: String?) {
    usernameError.value = value
}

internal fun readSignupInitiated(signupInitiated: MutableState<Boolean>): Boolean = signupInitiated.value

internal fun writeSignupInitiated(signupInitiated: MutableState<Boolean>, value: Boolean) {
    signupInitiated.value = value
}

internal fun readAppeared(appeared: MutableState<Boolean>): Boolean = appeared.value

internal fun writeAppeared(appeared: MutableState<Boolean>, value: Boolean) {
    appeared.value = value
}

internal fun readPop(pop: androidx.compose.runtime.State<Float>): Float = pop.value

internal fun readSplashOffsetPx(splashOffsetPx: MutableState<Float?>): Float? = splashOffsetPx.value

internal fun writeSplashOffsetPx(splashOffsetPx: MutableState<Float?>, value: Float?) {
    splashOffsetPx.value = value
}

/**
 * Stores the sanitized text untrimmed, since trimming happens only on submit. It also clears any
 * shown username error, so a rejected entry stops showing its message once the user edits it. The
 * clear is skipped when no error is set.
 */
internal fun onUsernameSanitized(
    usernameInput: MutableState<String>,
    usernameError: MutableState<String?>,
    value: String,
) {
    writeUsernameInput(usernameInput, value)
    if (readUsernameError(usernameError) != null) writeUsernameError(usernameError, null)
}

/**
 * Runs the submit, and the tap haptic plays on every call, valid or not. The input is trimmed
 * before the check, so "  noko " is validated and sent as "noko", while the stored text keeps its
 * spaces.
 */
internal fun onUsernameSubmit(
    haptics: NokoHaptics,
    formatMsg: String,
    usernameShake: ShakeController,
    scope: CoroutineScope,
    usernameInput: MutableState<String>,
    usernameError: MutableState<String?>,
    passkey: PasskeyCeremony,
    cancelledMsg: String,
    takenMsg: String,
    busy: MutableState<Boolean>,
    authError: MutableState<String?>,
    signupInitiated: MutableState<Boolean>,
) {
    haptics.tap()
    val trimmed = readUsernameInput(usernameInput).trim()
    // An invalid nickname sets the caller's format message and shakes the field. No coroutine is
    // started, and busy and authError are left untouched.
    if (!isValidNickname(trimmed)) {
        writeUsernameError(usernameError, formatMsg)
        usernameShake.reject()
    } else {
        // signupCoroutine only builds a suspend lambda, so the trailing () is what actually runs
        // it inside the launched job. The strings and state holders are passed through unchanged.
        scope.launch {
            signupCoroutine(
                nick = trimmed,
                passkey = passkey,
                cancelledMsg = cancelledMsg,
                takenMsg = takenMsg,
                usernameShake = usernameShake,
                busy = busy,
                authError = authError,
                usernameError = usernameError,
                signupInitiated = signupInitiated,
            )()
        }
    }
}

@Composable
internal fun RowScope.SignupButtonContent(busy: MutableState<Boolean>) {
    // While busy, a 16 dp spinner takes the lock icon's place. The spacer and label stay either
    // way.
    if (readBusy(busy)) {
        LoadingIndicator(modifier = Modifier.height(16.dp).width(16.dp))
    } else {
        Icon(imageVector = Icons.Filled.Lock, contentDescription = null)
    }
    Spacer(Modifier.width(8.dp))
    Text(stringResource(Res.string.onboarding_account_signup_button))
}

@Composable
internal fun RowScope.DebugToolsLabel(showDebugTools: MutableState<Boolean>) {
    // The label flips with the current debug-tools flag, and reading it here makes this text
    // recompose when the flag changes.
    Text(
        if (readShowDebugTools(showDebugTools)) {
            "\uD83D\uDEE0 Hide debug tools"
        } else {
            "\uD83D\uDEE0 Debug tools"
        },
        style = MaterialTheme.typography.labelSmall,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
    )
}

/**
 * Local/Live toggle pair for the debug server choice. The index of each
 * entry picks the button's position shape within the group.
 */
@Composable
internal fun androidx.compose.material3.ButtonGroupScope.DbgServerToggleGroup(
    haptics: NokoHaptics,
    scope: CoroutineScope,
    dbgServer: MutableState<DbgServerChoice>,
) {
    // List order sets each button's index, and nokoButtonPositionForIndex is told the group has 2
    // entries, so the count passed there has to match the number of choices in this list.
    listOf(
        DbgServerChoice.LOCAL to "Local",
        DbgServerChoice.LIVE to "Live",
    ).forEachIndexed { index, (choice, label) ->
        val checked = readDbgServer(dbgServer) == choice
        // The callback is rebuilt only when haptics, choice or scope change. Its Boolean argument
        // is ignored, so tapping the already-checked Live button writes LIVE again and relaunches
        // the save instead of unchecking it.
        val onToggle: (Boolean) -> Unit = remember(haptics, choice, scope) {
            {
                haptics.tap()
                // The state is written before the save is launched, so checked flips on the next
                // recomposition without waiting for the stored value.
                writeDbgServer(dbgServer, choice)
                scope.launch { dbgServerCoroutine(choice)() }
            }
        }
        NokoToggleButton(
            checked = checked,
            onCheckedChange = onToggle,
            position = nokoButtonPositionForIndex(index, 2),
            modifier = Modifier.weight(1f),
        ) { Text(label) }
    }
}

/**
 * Haptics follow the new value, toggleOn for true and toggleOff for false. The armed flag is then
 * handed to a background job, and nothing here waits for or checks that job's result.
 */
internal fun onTourArmedChanged(haptics: NokoHaptics, scope: CoroutineScope, next: Boolean) {
    if (next) haptics.toggleOn() else haptics.toggleOff()
    scope.launch { armedCoroutine(next)() }
}

/** Passkey sign-up for [nick], run by [onUsernameSubmit]'s coroutine. */
private fun signupCoroutine(
    nick: String,
    passkey: PasskeyCeremony,
    cancelledMsg: String,
    takenMsg: String,
    usernameShake: ShakeController,
    busy: MutableState<Boolean>,
    authError: MutableState<String?>,
    usernameError: MutableState<String?>,
    signupInitiated: MutableState<Boolean>,
): suspend () -> Unit = {
    coroutineScope {
        // coroutineScope suspends until every child started in it completes, so the job launched
        // by onUsernameSubmit stays active until all work launched into this scope has ended. The
        // sign-up call receives this scope as its argument.
        OnboardingScreenPasskeySignup(
            nick, passkey, cancelledMsg, takenMsg, usernameShake, busy, authError, usernameError, signupInitiated,
        )(this)
    }
}

/** Stores the debug server [choice]. */
private fun dbgServerCoroutine(choice: DbgServerChoice): suspend () -> Unit = {
    coroutineScope { OnboardingScreenSaveDbgServer(choice)(this) }
}

/** Arms or clears the fresh-signup tours. */
private fun armedCoroutine(armed: Boolean): suspend () -> Unit = {
    coroutineScope { OnboardingScreenArmTours(armed)(this) }
}
