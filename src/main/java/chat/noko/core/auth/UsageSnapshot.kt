package chat.noko.core.auth

import kotlinx.serialization.Serializable

/** The user's spend report. Only [day] is required; every later field may be absent from the
 *  JSON and then defaults to 0 / null. */
@Serializable
data class UsageSnapshot(
    val day: String,
    // Daily.
    val cost_used_micros: Long = 0L,
    val cost_limit_micros: Long = 0L,
    val credit_micros: Long = 0L,
    // Monthly.
    val month: String? = null,
    val monthly_cost_used_micros: Long = 0L,
    val monthly_cost_limit_micros: Long = 0L,
    // Token totals.
    val prompt_tokens: Long = 0L,
    val completion_tokens: Long = 0L,
    val cached_tokens: Long = 0L,
    val reasoning_tokens: Long = 0L,
    // Cost in USD (double, not micros).
    val cost_usd: Double = 0.0,
)
