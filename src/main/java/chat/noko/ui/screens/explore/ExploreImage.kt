package chat.noko.ui.screens.explore

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale

/**
 * A remote Explore image (avatar thumb or full), cropped to fill [modifier]'s bounds. A blank
 * [url], a load in flight or a failed load show a plain surface-variant box.
 */
@Composable
fun ExploreImage(url: String, contentDescription: String?, modifier: Modifier = Modifier) {
    // A blank url makes no request at all. It draws the same placeholder used for loading and
    // errors.
    if (url.isBlank()) {
        Box(modifier.background(MaterialTheme.colorScheme.surfaceVariant))
        return
    }
    // The loading and error slots fill the bounds given by modifier, so the placeholder takes the
    // same space as the final image.
    coil3.compose.SubcomposeAsyncImage(
        model = url,
        contentDescription = contentDescription,
        modifier = modifier,
        loading = { Box(Modifier.fillMaxSize().background(MaterialTheme.colorScheme.surfaceVariant)) },
        error = { Box(Modifier.fillMaxSize().background(MaterialTheme.colorScheme.surfaceVariant)) },
        contentScale = ContentScale.Crop,
    )
}
