package chat.noko.model

import kotlinx.serialization.Serializable

const val PRESET_ID_DEFAULT = "default"

const val REPLY_LENGTH_AUTO = "auto"
const val REPLY_LENGTH_SHORT = "short"
const val REPLY_LENGTH_LONG = "long"

const val DEFAULT_CONTINUE_NUDGE = "Continue your last message without repeating its original content."

const val MODEL_ID_YUME = "yume"

val PRESET_SUPPORTED_MODELS: Map<String, Set<String>> = mapOf(
    PRESET_ID_DEFAULT to setOf(MODEL_ID_YUME)
)

// Presets without an entry in PRESET_SUPPORTED_MODELS accept every model.
fun isModelSupportedByPreset(modelId: String, presetId: String): Boolean {
    // A preset absent from the map accepts any model, so adding an entry restricts it; "default"
    // currently allows only "yume".
    val supported = PRESET_SUPPORTED_MODELS[presetId] ?: return true
    return modelId in supported
}

/**
 * Unknown ids fall back to the raw id.
 */
fun friendlyModelName(modelId: String): String = when (modelId) {
    MODEL_ID_YUME -> "Yume"
    else -> modelId
}

fun builtInPresets(): List<PromptPreset> = listOf(
    PromptPreset(id = PRESET_ID_DEFAULT, name = "Default"),
)

/**
 * Relies on builtInPresets listing the default first; first() throws if the list is ever empty.
 */
fun defaultPromptPreset(): PromptPreset = builtInPresets().first()

/**
 * A prompt preset the user can pick; [continueNudge] is the instruction sent for "continue".
 */
@Serializable
data class PromptPreset(
    val id: String,
    val name: String,
    val continueNudge: String = DEFAULT_CONTINUE_NUDGE,
)
