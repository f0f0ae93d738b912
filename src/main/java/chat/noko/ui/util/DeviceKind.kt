package chat.noko.ui.util

/**
 * Coarse device class with its display label.
 */
enum class DeviceKind(val label: String) {
    ANDROID("Android"),
    IPHONE("iPhone"),
    IPAD("iPad"),
    IOS("iOS"),
    MAC("Mac"),
    WINDOWS("Windows"),
    LINUX("Linux"),
    DESKTOP("Desktop"),
    /**
     * Fallback entry, so its label is the generic word rather than a platform name.
     */
    UNKNOWN("Device");
}
