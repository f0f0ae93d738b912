/*
 * Exposes the model module's shared Json instance to this package.
 */
package chat.noko.core.api

import chat.noko.model.nokoJson

internal val json = nokoJson
