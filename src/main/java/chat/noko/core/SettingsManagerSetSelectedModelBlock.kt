/*
 * Edit block that records the chosen model's id and name, and keeps the optional context length
 * and input reserve only when they are positive.
 */
package chat.noko.core

import androidx.datastore.preferences.core.MutablePreferences

internal class SettingsManagerSetSelectedModelBlock(
    private val id: String,
    private val name: String,
    private val contextLength: Int?,
    private val reserveInputMicrosPerMtok: Long?,
) : suspend (MutablePreferences) -> Unit {
    override suspend fun invoke(prefs: MutablePreferences) {
        prefs[SettingsManager.SELECTED_MODEL_ID] = id
        prefs[SettingsManager.SELECTED_MODEL_NAME] = name
        // Null, zero or negative removes the key, so a length left by the previous model cannot
        // linger.
        if (contextLength != null && contextLength > 0) {
            prefs[SettingsManager.SELECTED_MODEL_CONTEXT_LENGTH] = contextLength
        } else {
            prefs.remove(SettingsManager.SELECTED_MODEL_CONTEXT_LENGTH)
        }
        // A removed reserve reads back as 0L in ModelReserveInputFlowCollector.
        if (reserveInputMicrosPerMtok != null && reserveInputMicrosPerMtok > 0L) {
            prefs[SettingsManager.SELECTED_MODEL_RESERVE_INPUT_MICROS_PER_MTOK] =
                reserveInputMicrosPerMtok
        } else {
            prefs.remove(SettingsManager.SELECTED_MODEL_RESERVE_INPUT_MICROS_PER_MTOK)
        }
    }
}
