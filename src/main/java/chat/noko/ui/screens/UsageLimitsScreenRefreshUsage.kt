package chat.noko.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.MutableState

import chat.noko.core.auth.AuthManager
import chat.noko.core.auth.UsageSnapshot

/** Refetches the usage snapshot, keeping the previous one when the fetch fails. */
internal class UsageLimitsScreenRefreshUsage(
    private val column: ColumnScope,
    private val snapshot: MutableState<UsageSnapshot?>,
) : suspend () -> Unit {
    /**
     * column only serves as the runCatching receiver. A failed refresh leaves the old figures with
     * no error shown.
     */
    override suspend fun invoke() {
        // runCatching turns a thrown fetch error into null, so the elvis keeps the shown snapshot
        // instead of blanking the screen; a null fetch result is kept out the same way.
        snapshot.value = column.runCatching { AuthManager.fetchUsage() }.getOrNull() ?: snapshot.value
    }
}
