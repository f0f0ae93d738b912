package chat.noko.core

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

/**
 * Maps each preferences snapshot to the trim-emojis flag; unset reads as true.
 */
fun trimEmojisCollector(downstream: FlowCollector<Boolean>): FlowCollector<Preferences> =
    FlowCollector { prefs -> downstream.emit(prefs[SettingsManager.NOKO_POLKIT_TRIM_EMOJIS] ?: true) }
