package chat.noko.shared

import chat.noko.core.ChatStorage
import chat.noko.core.SettingsManager
import chat.noko.core.auth.AuthManager
import chat.noko.core.auth.AuthState
import chat.noko.core.platform.NokoConfig
import kotlinx.coroutines.CoroutineScope

/** Shared init: basic + secure settings, auth cold-start, then the debug
 *  autologin (debug builds only). */
internal class NokoDesktopAppInit : suspend (CoroutineScope) -> Unit {
    /**
     * Order matters: secure settings follow basic ones, and auth state must be loaded before it is
     * checked as SignedOut below.
     */
    override suspend fun invoke(scope: CoroutineScope) {
        // Each step is awaited in turn. A throw from any of these four stops init before
        // autologin, unlike devLogin below, which is caught.
        SettingsManager.initBasic()
        SettingsManager.initSecure()
        ChatStorage.init()
        AuthManager.init()

        // Autologin runs only in debug builds with a non-blank email and no restored session, so a
        // signed-in user is never replaced.
        if (NokoConfig.isDebug &&
            NokoConfig.dbgDevLoginEmail.isNotBlank() &&
            AuthManager.state.value is AuthState.SignedOut
        ) {
            // Best-effort: a failed autologin lands on the sign-in screen,
            // never on a crash.
            runCatching { AuthManager.devLogin(NokoConfig.dbgDevLoginEmail) }
        }
    }
}
