package chat.noko.core.billing

/**
 * No-op purchase manager: billing is not supported, so every purchase reports
 * [PurchaseOutcome.Unsupported] and no prices are available.
 */
object PurchaseManager {
    /**
     * Always false here, so callers can hide purchase options before trying a purchase.
     */
    val isSupported: Boolean = false

    suspend fun purchaseHalo(): PurchaseOutcome = PurchaseOutcome.Unsupported

    /**
     * Accepts any product id without checking it against the known credit products.
     */
    suspend fun purchaseCredits(productId: String): PurchaseOutcome = PurchaseOutcome.Unsupported

    /**
     * Empty map means no price is shown for any credit pack.
     */
    suspend fun creditPackPrices(): Map<String, String> = emptyMap()
}
