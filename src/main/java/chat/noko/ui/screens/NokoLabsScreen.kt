package chat.noko.ui.screens

import androidx.compose.runtime.Composable
import chat.noko.shared.resources.Res
import chat.noko.shared.resources.noko_labs_title
import chat.noko.ui.components.NokoScreenScaffold
import org.jetbrains.compose.resources.stringResource

@Composable
fun NokoLabsScreen(onBack: () -> Unit) {
    // The content is the intro and the disabled experiments card held by NokoLabsScreenContent.
    NokoScreenScaffold(
        title = stringResource(Res.string.noko_labs_title),
        onBack = onBack,
        content = NokoLabsScreenContent.screenContent,
    )
}
