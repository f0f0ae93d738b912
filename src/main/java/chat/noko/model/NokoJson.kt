package chat.noko.model

import kotlinx.serialization.json.Json

/**
 * The app's shared JSON setup: unknown keys are skipped so newer payloads still decode, and
 * default values are left out of what it writes.
 */
val nokoJson: Json = Json { ignoreUnknownKeys = true }
