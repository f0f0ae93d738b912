package chat.noko.model.api

import kotlinx.serialization.Serializable

/**
 * Version info for each client platform.
 */
@Serializable
data class AppVersionManifest(
    val android: AppVersionPlatform = AppVersionPlatform(),
    val ios: AppVersionPlatform = AppVersionPlatform(),
    val desktop: AppVersionPlatform = AppVersionPlatform(),
)
