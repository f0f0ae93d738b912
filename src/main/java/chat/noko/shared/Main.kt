/*
 * Sets up the desktop app's root composable: it runs a one-time initialization off the UI thread,
 * records the outcome in three remembered states, and passes those states to NokoDesktopAppSurface
 * inside the theme. The read and write helpers below only get or set the value of the holder they
 * receive. Initialization must finish before the onboarding flag is read, and that flag is stored
 * before inited turns true.
 */
package chat.noko.shared

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.application
import androidx.compose.ui.window.rememberWindowState
import chat.noko.core.SettingsManager
import chat.noko.core.auth.AuthState
import chat.noko.ui.theme.NokoTheme
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withContext

/**
 * App entry point for Noko.
 */
fun main() = application(content = desktopApplicationContent)

@Composable
internal fun NokoDesktopApp() {
    // Stays false if initialization throws, so a failed start never reports as inited.
    val inited = remember { mutableStateOf(false) }
    val initError = remember { mutableStateOf<String?>(null) }
    // Null means the onboarding flag has not been read yet, which is different from false.
    val onboardingComplete = remember { mutableStateOf<Boolean?>(null) }
    // The synchronous isAmoled() value is used until the amoledMode flow emits, and each emission
    // recomposes the theme.
    val amoled by SettingsManager.amoledMode.collectAsState(initial = SettingsManager.isAmoled())

    // Initialize the app on a background thread, then read the onboarding flag.
    LaunchedEffect(Unit) {
        // With Unit as its key, this effect starts once when NokoDesktopApp enters composition,
        // not on each recomposition.
        try {
            // Keeps the init off the UI thread. The effect itself runs on the composition's
            // dispatcher.
            withContext(Dispatchers.Default) {
                NokoDesktopAppInit().invoke(this)
            }
            // Initialization finished; read onboarding flag and reveal the UI.
            writeOnboardingComplete(onboardingComplete, SettingsManager.onboardingComplete.first())
            // Set last so that once inited reads true, onboardingComplete already holds the flag.
            writeInited(inited, true)
        } catch (t: Throwable) {
            // Failures from initialization or from reading the flag land here. An
            // IllegalStateException with message "boom" becomes "IllegalStateException: boom", a
            // null message yields the text "null", and longer messages are cut to 200 characters.
            writeInitError(initError, "${t::class.simpleName}: ${t.message?.take(200)}")
        }
    }

    NokoTheme(amoled = amoled) {
        Box(modifier = Modifier.fillMaxSize()) {
            // The screen decision (error, init, onboarding, gates, auth state, shell) is made there.
            NokoDesktopAppSurface(initError, inited, onboardingComplete)

            // Declared after the surface, so Box draws the toasts on top of it.
            ToastOverlay(modifier = Modifier.fillMaxSize())
        }
    }
}

private fun readInited(
    
    inited: MutableState<Boolean>
): Boolean = inited.value

internal fun writeInited(
    
    inited: MutableState<Boolean>,
    value: Boolean
) { inited.value = value }

private fun readInitError(
    
    initError: MutableState<String?>
): String? = initError.value

internal fun writeInitError(
    
    initError: MutableState<String?>,
    value: String?
) { initError.value = value }

private fun readOnboardingComplete(
    
    onboardingComplete: MutableState<Boolean?>
): Boolean? = onboardingComplete.value

internal fun writeOnboardingComplete(
    
    onboardingComplete: MutableState<Boolean?>,
    value: Boolean?
) { onboardingComplete.value = value }

private fun readAmoled(
    
    amoled: State<Boolean>
): Boolean = amoled.value

/**
 * Reading value during composition subscribes the caller to later AuthState changes.
 */
private fun readAuthState(
    
    authState: State<AuthState>
): AuthState = authState.value
