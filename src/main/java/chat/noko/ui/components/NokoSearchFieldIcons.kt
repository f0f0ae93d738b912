/*
 * Provides the leading search icon and the trailing clear icon for a search field as shared
 * composable lambdas. Both take their tint from the current MaterialTheme color scheme when
 * composed, so they follow theme changes without being rebuilt.
 */
package chat.noko.ui.components

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Clear
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import chat.noko.shared.resources.Res
import chat.noko.shared.resources.common_clear
import org.jetbrains.compose.resources.stringResource

object NokoSearchFieldIcons {
    /**
     * A null contentDescription leaves the icon unlabelled, so accessibility services pass over
     * it.
     */
    internal val searchIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Filled.Search,
            contentDescription = null,
            tint = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }

    /**
     * Unlike searchIcon, this icon gets a localized description from the shared string resources,
     * so accessibility services can announce it.
     */
    internal val clearIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Filled.Clear,
            contentDescription = stringResource(Res.string.common_clear),
            tint = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
}
