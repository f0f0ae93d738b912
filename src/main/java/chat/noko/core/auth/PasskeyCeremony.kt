package chat.noko.core.auth

/**
 * Run the platform passkey ceremony. Construct via [rememberPasskeyCeremony].
 *
 * @property isSupported whether this platform should attempt a native ceremony.
 */
class PasskeyCeremony {
    /**
     * Always false because create and get never succeed on this platform.
     */
    val isSupported: Boolean = false

    /**
     * Credential registration with [optionsJson]; without a native passkey API
     * this always reports a failure.
     */
    suspend fun create(optionsJson: String): PasskeyResult {
        // Returns a Failure result instead of throwing, so callers need no exception handling.
        return PasskeyResult.Failure("Desktop has no native passkey; use phone + QR link (planned)")
    }

    /** Authentication ceremony with [optionsJson]; always reports a failure here. */
    suspend fun get(optionsJson: String): PasskeyResult {
        return PasskeyResult.Failure("Desktop has no native passkey; use phone + QR link (planned)")
    }
}
