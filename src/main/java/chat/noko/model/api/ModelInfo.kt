package chat.noko.model.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** One model of the server's model list. */
@Serializable
data class ModelInfo(
    val id: String,
    @SerialName("name") val displayName: String = "",
    @SerialName("context_length") val contextLength: Int? = null,
    val pricing: ModelPricing? = null,
    @SerialName("reserve_input_micros_per_mtok") val reserveInputMicrosPerMtok: Long? = null,
)
