package chat.noko.core

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

/**
 * Emits on every snapshot, so changes to other keys also reach downstream as repeats.
 */
internal class ZenHintShownFlowCollector(private val downstream: FlowCollector<Boolean>) : FlowCollector<Preferences> {
   /**
    * Unlike the policy flags, this one defaults to false, so clearing the key shows the hint
    * again.
    */
   override suspend fun emit(value: Preferences) {
      // The hint counts as not yet shown until the preference is set.
      downstream.emit(value[SettingsManager.ZEN_HINT_SHOWN] ?: false)
   }
}
