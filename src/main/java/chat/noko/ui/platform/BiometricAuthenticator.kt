package chat.noko.ui.platform

/**
 * Biometric authentication isn't supported on this target; it always reports
 * unavailable.
 */
class BiometricAuthenticator {
    fun isAvailable(): Boolean = false

    /**
     * Never prompts; every call returns Unavailable regardless of the texts passed.
     */
    @Suppress("UNUSED_PARAMETER")
    suspend fun authenticate(title: String, subtitle: String, cancelText: String): BiometricResult =
        BiometricResult.Unavailable
}
