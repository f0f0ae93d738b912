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
import chat.noko.ui.theme.NokoTheme
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withContext

/**
 * App entry point for Noko.
 */
fun main() = application {
    Window(
        state = rememberWindowState(width = 1200.dp, height = 800.dp),
        onCloseRequest = ::exitApplication,
        title = "Noko",
    ) {
        NokoDesktopApp()
    }
}

@Composable
internal fun NokoDesktopApp() {
    var inited by remember { mutableStateOf(false) }
    var initError by remember { mutableStateOf<String?>(null) }
    var onboardingComplete by remember { mutableStateOf<Boolean?>(null) }
    val amoled by SettingsManager.amoledMode.collectAsState(initial = SettingsManager.isAmoled())

    // Initialize the app on a background thread, then read the onboarding flag.
    LaunchedEffect(Unit) {
        try {
            // Keeps initApp off the UI thread. The effect itself runs on the composition's
            // dispatcher.
            withContext(Dispatchers.Default) {
                io.github.cyfko.jlagent.Bootstrap.initApp()
            }
            // Initialization finished; read onboarding flag and reveal the UI.
            onboardingComplete = SettingsManager.onboardingComplete.first()
            // Set after onboardingComplete, so the branch below never sees inited true while the
            // flag is still null.
            inited = true
        } catch (t: Throwable) {
            // Caps the message at 200 characters. A null message shows as "null".
            initError = "${t::class.simpleName}: ${t.message?.take(200)}"
        }
    }

    NokoTheme(amoled = amoled) {
        Surface(modifier = Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
            if (initError != null) {
                Column(
                    modifier = Modifier.fillMaxSize(),
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.Center,
                ) {
                    Text("Initialization failed:", color = MaterialTheme.colorScheme.error)
                    // initError is a delegated var and cannot be smart-cast. The fallback only
                    // satisfies the type.
                    Text(initError ?: "", color = MaterialTheme.colorScheme.onSurfaceVariant)
                }
            } else if (!inited) {
                // Wait for initialization before querying onboarding state.
                Box(modifier = Modifier.fillMaxSize())
            } else when (onboardingComplete) {
                false -> {
                    OnboardingScreen(
                        onComplete = { onboardingComplete = true },
                    )
                }
                // Null is grouped with true. After init the flag is always read from first(), so
                // null does not reach here then.
                true, null -> {
                    Column(modifier = Modifier.fillMaxSize()) {
                        AppShell(onResetApp = { onboardingComplete = false })
                    }
                }
            }

            // Drawn last so toasts sit above every state, including the error screen.
            ToastOverlay(modifier = Modifier.fillMaxSize())
        }
    }
}

/**
 * Renders the onboarding screen.
 *
 * Invokes [onComplete] once [SettingsManager.onboardingComplete] reports completion.
 */
@Composable
private fun OnboardingScreen(
    onComplete: () -> Unit,
) {
    val onboardingComplete by SettingsManager.onboardingComplete
        .collectAsState(initial = false)

    // Remembered so the registry is built once while this screen stays composed. kernel() is only
    // reached after initApp has finished, since this screen needs inited.
    val providerRegistry = remember {
        val kernel = io.github.cyfko.jlagent.Bootstrap.kernel()
        io.github.cyfko.jlagent.ProviderRegistry(kernel.providerManager(), kernel.extensionRegistry())
    }

    when {
        // The flow starts as false, so onboarding is drawn first. A true value calls onComplete
        // during composition, and the parent then switches to the shell.
        onboardingComplete -> {
            onComplete()
        }
        else -> {
            NokoOnboarding(
                showWelcome = true,
                onComplete = onComplete,
                providerRegistry = providerRegistry,
            )
        }
    }
}
