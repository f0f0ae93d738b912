@file:JvmName("UpdateManagerKt")

package chat.noko.core

import chat.noko.model.nokoJson
import kotlin.time.Duration.Companion.hours

internal val json = nokoJson

/** Threshold under which we trust an in-memory fetch instead of fetching again. */
internal val FETCH_TTL = 1.hours

/**
 * Compares two semantic-ish version strings (`"1.2.3"`). Returns negative when [a] < [b],
 * positive when [a] > [b], zero when equal. Tolerates differing segment counts and
 * non-numeric suffixes (each segment is parsed at the leading-digits boundary).
 */
fun compareVersions(a: String, b: String): Int {
    val pa = a.splitV()
    val pb = b.splitV()
    for (i in 0 until maxOf(pa.size, pb.size)) {
        val x = pa.getOrElse(i) { 0 }
        val y = pb.getOrElse(i) { 0 }
        // Returns the first differing segment; missing segments count as 0, so "1.2" equals
        // "1.2.0" and "1.10" is greater than "1.9".
        x.compareTo(y).takeIf { it != 0 }?.let { return it }
    }
    return 0
}

private fun String.splitV(): List<Int> =
    split('.').map { it.takeWhile { c -> c.isDigit() }.toIntOrNull() ?: 0 }
