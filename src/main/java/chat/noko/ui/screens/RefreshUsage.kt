package chat.noko.ui.screens

import chat.noko.core.auth.AuthManager

/** Force-fetches usage, ignoring failures. */
suspend fun refreshUsage() {
    // runCatching catches every Throwable, including coroutine cancellation, so none escape here.
    runCatching { AuthManager.fetchUsage(true) }
}
