package chat.noko.shared

import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.ApplicationScope
import androidx.compose.ui.window.FrameWindowScope
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.WindowPosition
import androidx.compose.ui.window.rememberWindowState
import chat.noko.core.SettingsManager
import chat.noko.core.platform.NokoConfig
import chat.noko.shared.resources.Res
import chat.noko.shared.resources.noko_icon
import chat.noko.ui.platform.ApplyScreenSecurity
import chat.noko.ui.platform.DesktopWindowHolder
import java.awt.Dimension
import org.jetbrains.compose.resources.painterResource

/**
 * Content of the main desktop window: registers the AWT window, applies the
 * minimum size and the screen-security setting, then shows the app.
 */
internal val desktopWindowContent: @Composable FrameWindowScope.() -> Unit = {
    DesktopWindowHolder.window = window
    window.minimumSize = Dimension(360, 600)
    val screenSecurity by SettingsManager.screenSecurity.collectAsState(false)
    ApplyScreenSecurity(screenSecurity)
    NokoDesktopApp()
}

/**
 * Application body: installs the build configuration and opens the main
 * window. Escape keydowns in the window bump [EscapeSignal.ticks].
 */
internal val desktopApplicationContent: @Composable ApplicationScope.() -> Unit = {
    // -Dnoko.debug=true installs the debug configuration (debug tools, Local/Live server choice);
    // -Dnoko.api.server=<url> replaces the server address, e.g. the stand-in of stubs/.
    NokoConfig.install(
        !DebugDefaults.IS_RELEASE || System.getProperty("noko.debug") == "true",
        DebugDefaults.DBG_API_KEY, DebugDefaults.DBG_REQUIRE_API_KEY, DebugDefaults.FLAG_MODELS_UNLOCK,
        DebugDefaults.FLAG_AUTOSKIP_ONBOARDING, DebugDefaults.VERSION_NAME, DebugDefaults.GIT_SHA,
        DebugDefaults.DBG_PROVIDER_URL, DebugDefaults.DBG_API_SERVER, DebugDefaults.DBG_DEVLOGIN_EMAIL,
        System.getProperty("noko.api.server")?.takeIf { it.isNotBlank() } ?: DebugDefaults.NOKO_API_SERVER,
        DebugDefaults.NOKO_ENV,
    )
    Window(
        onCloseRequest = ::exitApplication,
        state = rememberWindowState(
            position = WindowPosition(Alignment.Center),
            size = DpSize(1100.dp, 800.dp),
        ),
        title = "NokoChat",
        icon = painterResource(Res.drawable.noko_icon),
        onKeyEvent = { ev ->
            if (ev.type == KeyEventType.KeyDown && ev.key == Key.Escape) {
                // Incrementing rather than setting a flag makes every press a new value, so
                // repeated presses each reach observers; returning false after it leaves the event
                // unconsumed for other handlers.
                EscapeSignal.ticks.value += 1
            }
            false
        },
        content = desktopWindowContent,
    )
}
