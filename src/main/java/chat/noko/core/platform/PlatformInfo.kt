package chat.noko.core.platform

/**
 * Capability map for the running target (desktop). Consumers branch on
 * these instead of probing per feature.
 */
object PlatformInfo {
    val name: String = "Desktop"

    /**
     * Checks "mac" before "win"; any name matching neither, including empty, is labelled Linux.
     */
    val osLabel: String = when {
        osName.contains("mac") -> "macOS"
        osName.contains("win") -> "Windows"
        else -> "Linux"
    }

    val isAndroid: Boolean = false

    val isIos: Boolean = false

    val isDesktop: Boolean = true

    val supportsBiometric: Boolean = false

    /** Only offered on macOS and Windows. */
    val supportsScreenSecurity: Boolean = osName.contains("mac") || osName.contains("win")

    val supportsIncognitoKeyboard: Boolean = false

    val supportsHideFromRecents: Boolean = false

    val supportsShortcuts: Boolean = false

    val supportsDynamicColor: Boolean = false

    val supportsStreamNotifications: Boolean = true

    val supportsHaptics: Boolean = false

    val supportsClipboardClear: Boolean = false
}
