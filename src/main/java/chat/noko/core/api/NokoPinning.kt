package chat.noko.core.api

/**
 * Certificate-pinning policy for the first-party backend.
 *
 *  - pinned host = [PINNED_HOST],
 *  - three SPKI base64-SHA256 pins, so that one certificate in the chain changing does not by
 *    itself break the connection.
 *
 * Hosts other than [PINNED_HOST] are not pinned and rely on the standard system trust store.
 */
object NokoPinning {
    const val PINNED_HOST = "api.backend.example"

    /**
     * A match against any one of these pins is enough to accept the chain.
     */
    val SHA256_PINS: List<String> = listOf(
        "C5+lpZ7tcVwmwQIMcRtPbsQtWLABXhQzejna0wHFr8M=",
        "diGVwiVYbubAI3RW4hB9xU8e/CH2GnkuvVFZE8zmgzI=",
        "y7xVm0TVJNahMr2sZydE2jQH8SquXV9yLF9seROHHHU=",
    )

    /**
     * Host matching ignores case, so differently cased hostnames are still pinned.
     */
    fun shouldPin(host: String): Boolean = host.equals(PINNED_HOST, ignoreCase = true)
}
