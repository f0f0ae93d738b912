/*
 * A suspending callback that asks the file picker for a png, json or nokc file and passes its raw
 * bytes to onImport.
 */
package chat.noko.ui.screens

import chat.noko.ui.platform.FilePicker
import kotlinx.coroutines.CoroutineScope

// Only PNG / JSON / NOKC.
internal class PersonaListScreenPickImportFile(
    private val picker: FilePicker,
    private val onImport: (ByteArray) -> Unit,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // A null pick returns early, so onImport is not called.
        val picked = picker.pickFile(listOf("png", "json", "nokc"))
            ?: return
        onImport(picked.bytes)
    }

}
