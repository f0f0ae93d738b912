/*
 * Draws a circular account avatar whose content depends on one ordered choice: a loading indicator
 * while busy, a tinted logo fallback when there is no usable URL, otherwise a Coil image request.
 * The Coil request can use a caller-supplied cache key and swaps in the same indicator and
 * fallback for its own loading and error states. The logo fallback is a private helper shared by
 * the no-URL and failed-load paths.
 */
package chat.noko.ui.components

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.ExperimentalMaterial3ExpressiveApi
import androidx.compose.material3.LoadingIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import chat.noko.shared.resources.Res
import chat.noko.shared.resources.noko_mark
import org.jetbrains.compose.resources.painterResource

/**
 * Loads a user's avatar from `avatarUrl`. Shows LoadingIndicator while in flight,
 * the logo glyph when there's no URL or the load fails.
 *
 * `avatarKey`, when given, is used as Coil's memory and disk cache key instead
 * of the URL.
 */
@OptIn(ExperimentalMaterial3ExpressiveApi::class)
@Composable
fun AccountAvatar(
    avatarUrl: String?,
    avatarKey: String?,
    name: String?,
    size: Int,
    modifier: Modifier = Modifier,
    busy: Boolean = false,
    loaderSize: Dp = (size / 3).dp,
) {
    // The outer box fixes the size and circular clip, so every branch is centred and clipped the
    // same way.
    Box(
        modifier = modifier
            .size(size.dp)
            .clip(CircleShape),
        contentAlignment = Alignment.Center,
    ) {
        when {
            // Busy is checked first, so it hides even a valid URL. The default loader size uses
            // integer division: a size of 40 gives 13dp.
            busy -> LoadingIndicator(modifier = Modifier.size(loaderSize))
            // Empty or whitespace-only URLs count as missing, so no request is started for them.
            avatarUrl.isNullOrBlank() -> NokoLogoAvatar(name, size)
            else -> {
                val ctx = coil3.compose.LocalPlatformContext.current
                val req = coil3.request.ImageRequest.Builder(ctx)
                    .data(avatarUrl)
                    .apply {
                        // A null key leaves Coil's default cache keys in place.
                        if (avatarKey != null) {
                            memoryCacheKey(avatarKey)
                            diskCacheKey(avatarKey)
                        }
                    }
                    .build()
                // Crop fills the circle without distorting the image.
                coil3.compose.SubcomposeAsyncImage(
                    model = req,
                    contentDescription = name,
                    modifier = Modifier.size(size.dp).clip(CircleShape),
                    loading = { LoadingIndicator(modifier = Modifier.size(loaderSize)) },
                    error = { NokoLogoAvatar(name, size) },
                    contentScale = androidx.compose.ui.layout.ContentScale.Crop,
                )
            }
        }
    }
}

@Composable
private fun NokoLogoAvatar(name: String?, size: Int) {
    // For a size of 40, the mark is drawn at 39.2dp inside a surfaceVariant circle.
    Box(
        modifier = Modifier
            .size(size.dp)
            .clip(CircleShape)
            .background(MaterialTheme.colorScheme.surfaceVariant),
        contentAlignment = Alignment.Center,
    ) {
        Image(
            painter = painterResource(Res.drawable.noko_mark),
            contentDescription = name,
            modifier = Modifier.size((size * 0.98f).dp),
            colorFilter = ColorFilter.tint(MaterialTheme.colorScheme.onSurfaceVariant),
        )
    }
}
