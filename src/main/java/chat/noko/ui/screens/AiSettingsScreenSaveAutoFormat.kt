package chat.noko.ui.screens

import chat.noko.core.SettingsManager
import kotlinx.coroutines.CoroutineScope

/**
 * One switch governing two settings: the Noko Polkit emoji trim flag and
 * the action-structuring flag are both set to [value].
 */
internal class AiSettingsScreenSaveAutoFormat(
    private val value: Boolean,
) : suspend (CoroutineScope) -> Unit {
    /**
     * The writes are sequential, not atomic; if the second throws or is cancelled, the two flags
     * can differ.
     */
    override suspend fun invoke(scope: CoroutineScope) {
        // Both setters get the same [value], so the two flags stay equal after this call.
        SettingsManager.setNokoPolkitTrimEmojis(value)
        SettingsManager.setNokoPolkitStructureActions(value)
    }
}
