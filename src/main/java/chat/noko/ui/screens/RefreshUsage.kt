package chat.noko.ui.screens

import chat.noko.core.auth.AuthManager
import kotlinx.coroutines.CancellationException

/** Force-fetches usage, ignoring failures. */
suspend fun refreshUsage() {
    // runCatching catches every Throwable; coroutine cancellation is rethrown so the caller stops.
    runCatching { AuthManager.fetchUsage(true) }.onFailure { if (it is CancellationException) throw it }
}
