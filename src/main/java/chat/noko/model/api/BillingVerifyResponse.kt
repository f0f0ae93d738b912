/*
 * Serializable billing result with a tier, an active flag and a next_renewal_date that is null
 * when missing.
 */
package chat.noko.model.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class BillingVerifyResponse(
    val tier: String,
    val active: Boolean,
    @SerialName("next_renewal_date") val nextRenewalDate: String? = null,
)
