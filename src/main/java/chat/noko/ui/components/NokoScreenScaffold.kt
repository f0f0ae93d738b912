/*
 * Builds a Material `Scaffold` whose top bar has a one-line title, a back button that calls
 * `onBack`, and two action slots drawn one after the other. The default action lambdas and the
 * back icon content are shared values in `NokoScreenScaffoldSlots`. `content` receives the
 * scaffold's inner padding, and callers must apply it or the top bar will overlap their content.
 */
package chat.noko.ui.components

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow

/**
 * A screen with a top bar (title, back arrow, actions) over [content]. Callers name the action
 * slot either [actions] or [topBarActions]; both are drawn, in that order.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun NokoScreenScaffold(
    title: String,
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
    actions: @Composable RowScope.() -> Unit = NokoScreenScaffoldSlots.noActions,
    topBarActions: @Composable RowScope.() -> Unit = NokoScreenScaffoldSlots.noTopBarActions,
    content: @Composable (PaddingValues) -> Unit,
) {
    // The top bar's height reaches `content` only as the `PaddingValues` argument. Nothing here
    // offsets the content by itself.
    Scaffold(
        modifier = modifier,
        topBar = {
            TopAppBar(
                title = { Text(title, maxLines = 1, overflow = TextOverflow.Ellipsis) },
                navigationIcon = {
                    IconButton(onClick = onBack, content = NokoScreenScaffoldSlots.backIcon)
                },
                actions = {
                    actions()
                    topBarActions()
                },
            )
        },
        content = content,
    )
}
