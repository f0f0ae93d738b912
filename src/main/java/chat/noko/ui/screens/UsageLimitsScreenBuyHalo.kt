package chat.noko.ui.screens

import androidx.compose.runtime.MutableState

import chat.noko.core.billing.PurchaseError
import chat.noko.core.billing.PurchaseManager
import chat.noko.core.billing.PurchaseOutcome

import kotlinx.coroutines.CoroutineScope

/**
 * Buys Halo. The progress clears once the purchase flow returns; the failure flag is
 * set only for a failure other than a cancellation.
 */
internal class UsageLimitsScreenBuyHalo(
    private val purchasing: MutableState<Boolean>,
    private val failed: MutableState<Boolean>,
) : suspend (CoroutineScope) -> Unit {
    /**
     * A success only clears the flags; no usage refresh is triggered here.
     */
    override suspend fun invoke(scope: CoroutineScope) {
        // purchasing stays true for the whole flow, because this suspends until the flow returns.
        val outcome = PurchaseManager.purchaseHalo()
        // Cleared on every outcome, so the buy control is usable again after a cancel or an error.
        purchasing.value = false
        // Assigned rather than only set, so a success or cancellation clears a failure shown from
        // an earlier attempt.
        failed.value = outcome is PurchaseOutcome.Failed && outcome.error != PurchaseError.CANCELLED
    }
}
