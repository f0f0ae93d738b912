package chat.noko.core

import chat.noko.core.auth.AuthManager
import chat.noko.core.platform.NokoConfig
import chat.noko.core.platform.PlatformInfo
import chat.noko.model.api.AppVersionManifest
import chat.noko.model.api.AppVersionPlatform
import chat.noko.model.nokoJson
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlin.time.Duration.Companion.hours
import kotlin.time.TimeSource

/**
 * Compares the current running version against the fetched version manifest and exposes
 * the result as a [StateFlow].
 *
 * Persisted cache is loaded first so a cold start with no network still shows the last-known
 * state. Network refresh is gated by a 1h [FETCH_TTL] to avoid redundant calls.
 */
object UpdateManager {
    data class UpdateState(
        /** Platform-specific latest version. */
        val latest: String,
        /** Platform-specific minimum version. */
        val minimum: String,
        val url: String,
        val updateAvailable: Boolean,
        val sunset: Boolean,
    )

    private val _state = MutableStateFlow<UpdateState?>(null)
    val state: StateFlow<UpdateState?> = _state

    /**
     * Serialises refresh so concurrent callers cannot both pass the TTL check and fetch twice.
     */
    private val refreshMutex = Mutex()
    private var loadedPersisted = false
    private var lastFetch: TimeSource.Monotonic.ValueTimeMark? = null

    suspend fun refresh() {
        refreshMutex.withLock {
            // The flag is set before decoding, so a corrupt stored manifest is tried once per
            // process and then ignored rather than re-parsed on every refresh.
            if (!loadedPersisted) {
                loadedPersisted = true
                SettingsManager.appVersionManifestJson()?.let { raw ->
                    runCatching { nokoJson.decodeFromString<AppVersionManifest>(raw) }
                        .getOrNull()
                        ?.let(::apply)
                }
            }

            val last = lastFetch
            // Inside the TTL window the network is skipped entirely, but the persisted manifest
            // has already been applied above, so a cold start still emits the last-known state.
            if (last != null && last.elapsedNow() < FETCH_TTL) return

            // A failed or null fetch leaves lastFetch unset, so the next call retries immediately
            // instead of waiting out the TTL.
            val fresh = runCatching { AuthManager.fetchAppVersion() }.getOrNull() ?: return
            // The mark is taken only after a successful fetch and before persisting, so only
            // successful results start the one-hour window.
            lastFetch = TimeSource.Monotonic.markNow()
            SettingsManager.setAppVersionManifestJson(nokoJson.encodeToString(fresh))
            apply(fresh)
        }
    }

    /**
     * Debug-only override of the publicly-exposed update flags so the banner UI can be
     * exercised without a manifest change. No-op (returns silently) outside debug builds.
     * The emission is replaced wholesale with `latest = "99.0.0"`, and `minimum = "99.0.0"`
     * when [sunset] is set; the previous non-blank url is kept.
     */
    fun debugForce(updateAvailable: Boolean, sunset: Boolean) {
        if (!NokoConfig.isDebug) return
        val current = _state.value
        _state.value = UpdateState(
            latest = "99.0.0",
            minimum = if (sunset) "99.0.0" else "",
            url = current?.url?.takeIf { it.isNotBlank() } ?: "https://updates.example",
            updateAvailable = updateAvailable,
            sunset = sunset,
        )
    }

    /**
     * Applies the manifest entry for the running platform. Platforms other than
     * android and ios fall through to the desktop block.
     */
    private fun apply(manifest: AppVersionManifest) {
        val entry = platformEntry(manifest)
        // A blank latest version keeps the previous emission instead of replacing it with an entry
        // that cannot be compared.
        if (entry.latest.isBlank()) return
        val current = NokoConfig.versionName

        _state.value = UpdateState(
            latest = entry.latest,
            minimum = entry.minimum,
            url = entry.url,
            updateAvailable = !NokoConfig.isDebug && compareVersions(entry.latest, current) > 0,
            sunset = !NokoConfig.isDebug &&
                entry.minimum.isNotBlank() && compareVersions(current, entry.minimum) < 0,
        )
    }

    private fun platformEntry(m: AppVersionManifest): AppVersionPlatform = when {
        PlatformInfo.isAndroid -> m.android
        PlatformInfo.isIos -> m.ios
        else -> m.desktop
    }
}

/** Threshold under which we trust an in-memory fetch instead of fetching again. */
internal val FETCH_TTL = 1.hours

/**
 * Compares two semantic-ish version strings (`"1.2.3"`). Returns negative when [a] < [b],
 * positive when [a] > [b], zero when equal. Tolerates differing segment counts and
 * non-numeric suffixes (each segment is parsed at the leading-digits boundary).
 */
fun compareVersions(a: String, b: String): Int {
    val pa = a.versionSegments()
    val pb = b.versionSegments()
    for (i in 0 until maxOf(pa.size, pb.size)) {
        val x = pa.getOrElse(i) { 0 }
        val y = pb.getOrElse(i) { 0 }
        // Returns the first differing segment; missing segments count as 0, so "1.2" equals
        // "1.2.0" and "1.10" is greater than "1.9".
        x.compareTo(y).takeIf { it != 0 }?.let { return it }
    }
    return 0
}

private fun String.versionSegments(): List<Int> =
    split('.').map { it.takeWhile { c -> c.isDigit() }.toIntOrNull() ?: 0 }
