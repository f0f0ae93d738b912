/*
 * Provides one lazily created preferences DataStore backed by a file in the datastore folder under
 * AppPaths.files.
 */
package chat.noko.core.platform

import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.PreferenceDataStoreFactory
import androidx.datastore.preferences.core.Preferences
import okio.Path.Companion.toPath

object NokoPrefs {
    /**
     * Lazy singleton, since DataStore allows only one active instance per file.
     */
    val store: DataStore<Preferences> by lazy {
        PreferenceDataStoreFactory.createWithPath(
            produceFile = {
                AppPaths.files.div("datastore").div("noko_settings.preferences_pb").toString().toPath()
            },
        )
    }

}
