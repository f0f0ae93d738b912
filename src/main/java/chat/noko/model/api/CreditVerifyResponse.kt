/*
 * Holds the credit amounts in a reply, decoded from JSON with snake_case keys.
 */
package chat.noko.model.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A key missing from the JSON decodes as zero through each field's default.
 */
@Serializable
data class CreditVerifyResponse(
    @SerialName("credit_micros_granted")
    val creditMicrosGranted: Long = 0,
    @SerialName("credit_micros_balance")
    val creditMicrosBalance: Long = 0
)
