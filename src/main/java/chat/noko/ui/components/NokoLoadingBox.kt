/*
 * Centres a Material 3 Expressive loading indicator in a box, which fills all the space by
 * default. Passing any `modifier` replaces that default, so a caller who still wants the box to
 * fill must add `fillMaxSize` again.
 */
package chat.noko.ui.components

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.ExperimentalMaterial3ExpressiveApi
import androidx.compose.material3.LoadingIndicator
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

/**
 * A loading indicator centred in [modifier]'s area (the whole area by default).
 */
@OptIn(ExperimentalMaterial3ExpressiveApi::class)
@Composable
fun NokoLoadingBox(modifier: Modifier = Modifier.fillMaxSize()) {
    // The box exists only to centre the indicator inside the area `modifier` sets.
    Box(modifier, contentAlignment = Alignment.Center) {
        // This is an experimental Material 3 API, hence the opt-in on the function.
        LoadingIndicator()
    }
}
