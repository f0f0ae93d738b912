package chat.noko.ui.screens

import androidx.compose.runtime.MutableState
import chat.noko.core.CharacterCodec
import chat.noko.model.PersonaEntry
import chat.noko.ui.platform.FilePicker
import chat.noko.ui.platform.NokoHaptics
import kotlinx.coroutines.CoroutineScope

/** Exports the targets as a `.nokc` file and clears the pending export targets. */
internal class PersonaListScreenExportNokc(
    private val targets: List<PersonaEntry>,
    private val passChars: CharArray,
    private val picker: FilePicker,
    private val safeName: String,
    private val haptics: NokoHaptics,
    private val exportTargets: MutableState<List<PersonaEntry>>,
) : suspend (CoroutineScope) -> Unit {
    /**
     * Haptics and clearing the targets run only after the export and save return normally; if
     * either throws, the targets stay pending and no confirm fires.
     */
    override suspend fun invoke(scope: CoroutineScope) {
        // The finally block fills the passphrase with spaces whether the export or the save
        // returns or throws. Afterwards the caller's array holds only spaces and cannot be reused
        // for a second export.
        try {
            // The passphrase array is handed over as is, so it must not be wiped before this call
            // returns. The filename is safeName plus the .nokc extension, e.g. "alice" becomes
            // "alice.nokc".
            picker.saveFile(
                "$safeName.nokc",
                CharacterCodec.exportToNokcBytes(
                    targets,
                    passChars,
                ),
            )
        } finally {
            // Best-effort zero of the passphrase.
            passChars.fill(' ')
        }
        haptics.confirm()
        exportTargets.value = emptyList()
    }

}
