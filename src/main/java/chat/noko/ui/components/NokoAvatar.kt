/*
 * Draws a circular avatar at a given size, choosing between a stored image file and a tinted
 * fallback icon. The `Box` clips everything to a circle, so both branches come out round. The
 * second overload only unpacks a `PersonaEntry` into the first, so both always render the same
 * way.
 */
package chat.noko.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import chat.noko.core.AvatarStorage
import chat.noko.model.PersonaEntry
import coil3.compose.AsyncImage

/**
 * A round avatar of [size] dp: the stored avatar file when there is one, else [fallbackIcon].
 */
@Composable
fun NokoAvatar(
    name: String,
    avatarFileName: String?,
    fallbackIcon: ImageVector,
    size: Int,
    modifier: Modifier = Modifier,
) {
    // The `size` is applied before `clip`, so the circle's diameter is `size` dp whatever the
    // content's own size.
    Box(
        modifier = modifier.size(size.dp).clip(CircleShape),
        contentAlignment = Alignment.Center,
    ) {
        // Null, empty and whitespace-only names all take the icon branch, so a blank stored name
        // never becomes an image request.
        if (!avatarFileName.isNullOrBlank()) {
            // Coil loads the file by its path string. `Crop` fills the whole circle and trims any
            // overflow instead of leaving empty bands.
            AsyncImage(
                model = AvatarStorage.getPath(avatarFileName).toString(),
                contentDescription = name,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop,
            )
        } else {
            // The coloured backing fills the clipped circle, so the fallback shows a filled disc
            // rather than a bare icon.
            Box(
                Modifier.fillMaxSize().background(MaterialTheme.colorScheme.secondaryContainer),
                contentAlignment = Alignment.Center,
            ) {
                // The icon is 55% of the avatar. For size 40 that is 40 × 0.55 = 22 dp, leaving a
                // margin inside the circle.
                Icon(
                    fallbackIcon,
                    contentDescription = name,
                    modifier = Modifier.size((size * 0.55f).dp),
                    tint = MaterialTheme.colorScheme.onSecondaryContainer,
                )
            }
        }
    }
}

/**
 * [NokoAvatar] of a persona or character entry.
 */
@Composable
fun NokoAvatar(entry: PersonaEntry, fallbackIcon: ImageVector, size: Int, modifier: Modifier = Modifier) =
    NokoAvatar(entry.name, entry.avatarFileName, fallbackIcon, size, modifier)
