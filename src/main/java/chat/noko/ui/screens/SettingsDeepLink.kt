package chat.noko.ui.screens

/**
 * Which settings section to open.
 */
sealed interface SettingsDeepLink {
    /**
     * Singletons, so sections compare by identity and carry no data.
     */
    data object BILLING_AND_USAGE : SettingsDeepLink
    data object PERSONAS : SettingsDeepLink
    data object CHARACTERS : SettingsDeepLink

    /**
     * Carries the raw bytes of a character card to import.
     */
    data class CHARACTER_IMPORT(val bytes: ByteArray) : SettingsDeepLink
}
