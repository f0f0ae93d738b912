package chat.noko.ui.screens

import chat.noko.model.MODEL_ID_YUME
import kotlinx.coroutines.CoroutineScope

/** Switches the AI model to "yume". */
internal class AiSettingsScreenSwitchToYume : suspend (CoroutineScope) -> Unit {
    /**
     * Runs again even when yume is already selected; nothing checks first.
     */
    override suspend fun invoke(scope: CoroutineScope) {
        switchModel(MODEL_ID_YUME)
    }
}
