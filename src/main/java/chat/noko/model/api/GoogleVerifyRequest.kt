/*
 * Carries a purchase token and product id, serialized under snake_case keys.
 */
package chat.noko.model.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Neither field has a default, so both must be supplied.
 */
@Serializable
data class GoogleVerifyRequest(
    @SerialName("purchase_token")
    val purchaseToken: String,
    @SerialName("product_id")
    val productId: String
)
