package chat.noko.core.billing

/** Result of a purchase operation. */
sealed interface PurchaseOutcome {
    data object Success : PurchaseOutcome

    /**
     * Message may be null even when an error is given.
     */
    data class Failed(
        val error: PurchaseError,
        /** Optional detail describing the failure. */
        val message: String? = null,
    ) : PurchaseOutcome

    /** Billing is not available. */
    data object Unsupported : PurchaseOutcome
}
