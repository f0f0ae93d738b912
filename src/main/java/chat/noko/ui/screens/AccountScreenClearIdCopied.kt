package chat.noko.ui.screens

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

/** Clears the idCopied flash 1.5s after it was set. */
internal class AccountScreenClearIdCopied(
    private val idCopied: MutableState<Boolean>
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // If the flag was already cleared, nothing waits and nothing is reset.
        if (idCopied.value) {
            // The flag is read once, before the wait; if it is cleared and set again within 1.5s,
            // it is still reset at 1.5s.
            delay(1500); idCopied.value = false
        }
    }
}
