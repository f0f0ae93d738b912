package chat.noko.core.billing

/** Reasons a purchase may fail. */
enum class PurchaseError {
    /**
     * Distinct from FAILED, so a user cancellation can be told apart from an error.
     */
    CANCELLED,
    PENDING,
    UNAVAILABLE,
    FAILED,
}
