/*
 * Lets the user pick a png or json file, decodes it on Dispatchers.Default with CharacterCodec
 * according to its detected format, and then either fills the form or reports an error. On
 * success, the first decoded character's fields are copied into the shared Compose state holders,
 * the alternate greetings list is replaced and the modifier rules are reset. The avatar bytes then
 * go to enterWizard. Every failure case ends as a message in importErrorState.
 */
package chat.noko.ui.screens.explore

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

import chat.noko.core.CharacterCodec
import chat.noko.core.SettingsManager
import chat.noko.ui.components.ModifierRules
import chat.noko.ui.platform.FilePicker

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Lets the user pick a character file, decodes it off the main thread and pre-fills the form from it.
internal class ExploreSubmitScreenImportFromFile(
    private val picker: FilePicker,
    private val unrecognizedMsg: String,
    private val altGreetings: SnapshotStateList<String>,
    private val enterWizard: (ByteArray) -> Unit,
    private val importErrorState: MutableState<String?>,
    private val nameState: MutableState<String>,
    private val descriptionState: MutableState<String>,
    private val personalityState: MutableState<String>,
    private val scenarioState: MutableState<String>,
    private val greetingState: MutableState<String>,
    private val exampleDialogueState: MutableState<String>,
    private val rulesState: MutableState<ModifierRules>,
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        // A null pick (nothing chosen) returns here, so no state changes and no error is shown.
        val file = picker.pickFile(listOf("png", "json")) ?: return
        // Only detection and decoding run on Dispatchers.Default; the state writes below happen
        // after withContext returns to the caller's context.
        val result = withContext(Dispatchers.Default) {
            // The format is chosen from the file's bytes. Any format other than the three handled
            // ones falls to the else branch with unrecognizedMsg.
            when (CharacterCodec.detectFormat(file.bytes)) {
                CharacterCodec.CharacterFormat.TAVERN_PNG -> CharacterCodec.importFromPng(
                    file.bytes,
                    SettingsManager.isCharacterHtmlStripEnabled(),
                    SettingsManager.isCharacterFormatNameEnabled(),
                )
                // Both JSON kinds share one decoder and get the same two settings flags as the PNG
                // path.
                CharacterCodec.CharacterFormat.TAVERN_JSON,
                CharacterCodec.CharacterFormat.CHARACTER_AI_JSON -> CharacterCodec.importFromJson(
                    file.bytes,
                    SettingsManager.isCharacterHtmlStripEnabled(),
                    SettingsManager.isCharacterFormatNameEnabled(),
                )
                else -> CharacterCodec.ImportResult.Error(unrecognizedMsg)
            }
        }
        when (result) {
            is CharacterCodec.ImportResult.Success -> {
                // Only the first character is used, and an empty success list is reported the same
                // way as an unrecognized file.
                val imported = result.characters.firstOrNull()
                if (imported == null) {
                    importErrorState.value = unrecognizedMsg
                    return
                }
                nameState.value = imported.name
                descriptionState.value = imported.description
                personalityState.value = imported.personality
                scenarioState.value = imported.scenario
                // A null greeting or example dialogue becomes an empty string, so these text
                // fields never hold null.
                greetingState.value = imported.greetingMessage ?: ""
                exampleDialogueState.value = imported.exampleDialogue ?: ""
                // Clearing first makes the import replace greetings from an earlier import instead
                // of appending to them.
                altGreetings.clear()
                altGreetings.addAll(imported.alternateGreetings)
                // Clear any previous modifier picks.
                rulesState.value = ModifierRules()
                // Called last, so the wizard starts with every field already set.
                enterWizard(imported.avatarBytes)
            }
            is CharacterCodec.ImportResult.Error ->
                importErrorState.value = result.message
            // A wrong passphrase is shown with the same unrecognized-file message.
            CharacterCodec.ImportResult.WrongPassphrase ->
                importErrorState.value = unrecognizedMsg
        }
    }
}
