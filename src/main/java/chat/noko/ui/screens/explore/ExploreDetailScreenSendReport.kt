package chat.noko.ui.screens.explore

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import chat.noko.core.api.ExploreApi
import chat.noko.core.api.humanizeException
import chat.noko.core.auth.AuthManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Submit a report for the given explore card.
 */
internal class ExploreDetailScreenSendReport(
    private val snackbarHostState: SnackbarHostState,
    private val errSignin: String,
    private val api: ExploreApi,
    private val cardId: String,
    private val reportSentMsg: String,
    private val reportText: MutableState<String>,
    private val reportSending: MutableState<Boolean>,
    private val reportOpen: MutableState<Boolean>,
) : suspend (CoroutineScope) -> Unit {

    /**
     * The missing sign-in return happens inside the try, so the finally still closes the dialog on
     * that path too.
     */
    override suspend fun invoke(scope: CoroutineScope) {
        try {
            // Each snackbar is launched in its own child coroutine. showSnackbar suspends until
            // the snackbar is dismissed, so awaiting it here would hold up the rest of this block.
            val token = AuthManager.ensureFreshAccess()
                ?: run { scope.launch { snackbarHostState.showSnackbar(errSignin) }; return }
            // Surrounding whitespace is trimmed before sending.
            api.report(token, cardId, reportText.value.trim())
            // The text is cleared only after a successful send, so a failed report keeps what the
            // user typed.
            reportText.value = ""
            scope.launch { snackbarHostState.showSnackbar(reportSentMsg) }
        } catch (t: Throwable) {
            // A failed send leaves reportText untouched, so reopening the dialog shows the text
            // the user typed.
            scope.launch { snackbarHostState.showSnackbar(humanizeException(t)) }
        } finally {
            // The dialog closes on every outcome, including failures and missing sign-in; the
            // snackbars run in child coroutines so it does not wait for them to be dismissed.
            reportSending.value = false
            reportOpen.value = false
        }
    }
}
