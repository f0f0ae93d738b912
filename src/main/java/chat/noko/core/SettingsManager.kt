package chat.noko.core

import chat.noko.model.nokoJson

/**
 * Uses the shared nokoJson configuration rather than creating a separate Json instance.
 */
private val json = nokoJson

private const val KEY_API_KEY = "api_key"

private const val KEY_PERSONAS_JSON = "personas_json"

private const val KEY_PRESETS_JSON = "prompt_presets_json"

/** Seal label for the personas blob. */
private const val SEAL_LABEL_PERSONAS = "personas_v1"

/** Optional hook that seeds debug data; null when unset. */
var debugSeedHook: (() -> Unit)? = null
