package chat.noko.ui.screens

import kotlinx.coroutines.CoroutineScope

/** Switches the AI model to "yume". */
internal class AiSettingsScreenSwitchToYume : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // Passes the model name as a literal string; any typo here goes unchecked.
        switchModel("yume")
    }
}
