/*
 * Noko server stand-in (test/dev only, not the real backend): the stand-in's own settings —
 * quota limits, token lifetimes, streaming pace, the device-link auto-approval user, suspended
 * users and the app version manifest — read from the command line and changeable at run time by
 * tests.
 */
package chat.noko.stubs

/** One platform's entry of the version manifest; a blank or lower [latest] is answered as [minimum]. */
data class StubVersion(
    val latest: String = "",
    val minimum: String = "",
    val url: String = "",
)

/**
 * Mutable settings of a running [StubServer]. Every field is read on each request, so a test may
 * change one between calls (e.g. set [dailyLimitMicros] to 0 to see the quota refusal).
 */
class StubSettings(
    /** Daily spend limit in micro-dollars (UTC day). */
    @Volatile var dailyLimitMicros: Long = 1_000_000L,
    /** Monthly spend limit in micro-dollars (UTC month). */
    @Volatile var monthlyLimitMicros: Long = 30_000_000L,
    /** Access token lifetime in seconds. */
    @Volatile var accessTtlSeconds: Long = 15 * 60L,
    /** Refresh token lifetime in seconds. */
    @Volatile var refreshTtlSeconds: Long = 30 * 24 * 3600L,
    /** Pause between two chat stream frames, so the UI visibly streams. */
    @Volatile var frameDelayMs: Long = 40L,
    /** Dev handle for whom pending device codes are approved at their next poll; null = never. */
    @Volatile var approveDevicesFor: String? = null,
    /** Suspended users by handle or nickname → reason (may be blank): they get 403 `account_suspended`. */
    val suspended: MutableMap<String, String> = java.util.concurrent.ConcurrentHashMap(),
    /** Version manifest by platform (`android`, `ios`, `desktop`). */
    val versions: MutableMap<String, StubVersion> = mutableMapOf(
        "android" to StubVersion(),
        "ios" to StubVersion(),
        "desktop" to StubVersion(),
    ),
    /** Taxonomy data file; null = `stubs/explore-tags.json` found from the working directory. */
    @Volatile var taxonomyFile: java.io.File? = null,
) {
    companion object {
        /**
         * Reads `[port] [--port N] [--approve-devices-for HANDLE] [--suspend USER[=REASON]]
         * [--daily-limit-micros N] [--monthly-limit-micros N] [--frame-delay-ms N] [--desktop-latest V]
         * [--desktop-minimum V] [--desktop-url U] [--taxonomy FILE]`; returns the port (default 8080) and the settings.
         */
        fun fromArgs(args: Array<String>): Pair<Int, StubSettings> {
            val s = StubSettings()
            var port = 8080
            var i = 0
            fun value(): String = args.getOrNull(++i) ?: error("missing value after ${args[i - 1]}")
            while (i < args.size) {
                when (val a = args[i]) {
                    "--port" -> port = value().toInt()
                    "--approve-devices-for" -> s.approveDevicesFor = value()
                    "--suspend" -> value().let { s.suspended[it.substringBefore('=')] = it.substringAfter('=', "") }
                    "--daily-limit-micros" -> s.dailyLimitMicros = value().toLong()
                    "--monthly-limit-micros" -> s.monthlyLimitMicros = value().toLong()
                    "--frame-delay-ms" -> s.frameDelayMs = value().toLong()
                    "--desktop-latest" -> s.versions["desktop"] = s.versions.getValue("desktop").copy(latest = value())
                    "--desktop-minimum" -> s.versions["desktop"] = s.versions.getValue("desktop").copy(minimum = value())
                    "--desktop-url" -> s.versions["desktop"] = s.versions.getValue("desktop").copy(url = value())
                    "--taxonomy" -> s.taxonomyFile = java.io.File(value())
                    else -> port = a.toIntOrNull() ?: error("unknown argument: $a")
                }
                i++
            }
            return port to s
        }
    }
}
