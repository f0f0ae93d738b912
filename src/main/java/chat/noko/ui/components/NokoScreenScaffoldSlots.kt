/*
 * Holds ready-made composable lambdas for a screen scaffold's slots: two empty action rows and a
 * back-arrow icon. Being vals on an object, each is built once, so callers pass the same shared
 * instance every time.
 */
package chat.noko.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import chat.noko.shared.resources.Res
import chat.noko.shared.resources.common_back
import org.jetbrains.compose.resources.stringResource

object NokoScreenScaffoldSlots {
    internal val noActions: @Composable RowScope.() -> Unit = { }

    /**
     * The auto-mirrored arrow flips in right-to-left layouts, and its label comes from the shared
     * string resources.
     */
    internal val backIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.AutoMirrored.Filled.ArrowBack,
            contentDescription = stringResource(Res.string.common_back),
        )
    }

    /**
     * Has the same empty body as noActions but is a separate instance.
     */
    internal val noTopBarActions: @Composable RowScope.() -> Unit = { }
}
