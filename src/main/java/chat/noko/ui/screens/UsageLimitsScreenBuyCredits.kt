package chat.noko.ui.screens

import androidx.compose.runtime.MutableState

import chat.noko.core.billing.PurchaseError
import chat.noko.core.billing.PurchaseManager
import chat.noko.core.billing.PurchaseOutcome

import kotlinx.coroutines.CoroutineScope

/**
 * Buys a credit pack. The progress clears once the purchase flow returns; a cancelled
 * purchase is not reported as a failure.
 */
internal class UsageLimitsScreenBuyCredits(
    private val productId: String,
    private val onPurchased: suspend () -> Unit,
    private val purchasingId: MutableState<String?>,
    private val failed: MutableState<Boolean>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // Suspends until the purchase flow finishes, so the progress state below stays set for the
        // whole flow.
        val outcome = PurchaseManager.purchaseCredits(productId)
        // Cleared before branching so the card leaves its in-progress state whatever the outcome,
        // including outcomes that match neither branch.
        purchasingId.value = null
        // Any outcome that is neither Success nor a non-cancel Failed changes nothing beyond the
        // cleared progress.
        if (outcome is PurchaseOutcome.Success) {
            // Called after purchasingId is cleared, so the pack buttons are enabled again while
            // this refresh runs.
            onPurchased()
        } else if (outcome is PurchaseOutcome.Failed && outcome.error != PurchaseError.CANCELLED) {
            failed.value = true
        }
    }
}
