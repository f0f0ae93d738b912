/*
 * Holds a model's display name, tier label resource and icon together as one value.
 */
package chat.noko.ui.screens

import androidx.compose.ui.graphics.vector.ImageVector

import org.jetbrains.compose.resources.StringResource

internal data class CuratedModel(
    val friendlyName: String,
    val tierLabelRes: StringResource,
    val icon: ImageVector,
)
