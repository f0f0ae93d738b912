/*
 * Gets a fresh access token, then builds a SubmitMeta from the trimmed form state and uploads it
 * through ExploreApi with the master image labeled as JPEG. onSubmitted is called only when the
 * upload returns without throwing. A missing token or a thrown error becomes a message in
 * errorState. submittingState is set back to false both on the sign-in early return and after each
 * submit attempt.
 */
package chat.noko.ui.screens.explore

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

import chat.noko.core.api.ExploreApi
import chat.noko.core.api.SubmitMeta
import chat.noko.core.api.humanizeException
import chat.noko.core.auth.AuthManager
import chat.noko.ui.components.ModifierRules

import kotlinx.coroutines.CoroutineScope

// Submits the filled-in character to Explore and reports the outcome through the screen's state.
internal class ExploreSubmitScreenSubmit(
    private val signInRequired: String,
    private val api: ExploreApi,
    private val altGreetings: SnapshotStateList<String>,
    private val pickedTags: SnapshotStateList<String>,
    private val onSubmitted: () -> Unit,
    private val errorState: MutableState<String?>,
    private val submittingState: MutableState<Boolean>,
    private val nameState: MutableState<String>,
    private val taglineState: MutableState<String>,
    private val descriptionState: MutableState<String>,
    private val personalityState: MutableState<String>,
    private val scenarioState: MutableState<String>,
    private val greetingState: MutableState<String>,
    private val exampleDialogueState: MutableState<String>,
    private val rulesState: MutableState<ModifierRules>,
    private val masterBytesState: MutableState<ByteArray?>,
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        // A null token stops everything before any metadata is built.
        val access = AuthManager.ensureFreshAccess()
        if (access == null) {
            errorState.value = signInRequired
            // Reset by hand because this return sits outside the try/finally below.
            submittingState.value = false
            return
        }
        try {
            try {
                // Every text field is trimmed. Alternate greetings are trimmed and then blanks are
                // dropped, so ["  hi ", "   "] is sent as ["hi"].
                val meta = SubmitMeta(
                    name = nameState.value.trim(),
                    tagline = taglineState.value.trim(),
                    description = descriptionState.value.trim(),
                    personality = personalityState.value.trim(),
                    scenario = scenarioState.value.trim(),
                    greeting = greetingState.value.trim(),
                    exampleDialogue = exampleDialogueState.value.trim(),
                    altGreetings = altGreetings.map { it.trim() }.filter { it.isNotBlank() },
                    tags = pickedTags.toList(),
                    requiredModifiers = rulesState.value.required,
                    blockedModifiers = rulesState.value.blocked,
                )
                // masterBytesState must be non-null by now. If it is null, the `!!` throws, and
                // the catch below turns that into the shown error.
                api.submit(
                    accessToken = access,
                    meta = meta,
                    imageBytes = masterBytesState.value!!,
                    imageMime = "image/jpeg",
                )
                // Reached only when submit returns without throwing.
                onSubmitted()
            } catch (e: Throwable) {
                // Any Throwable from building, uploading or onSubmitted is turned into a readable
                // message instead of propagating.
                errorState.value = humanizeException(e)
            }
        } finally {
            // Runs whether the submit succeeded or failed, so the submitting indicator is cleared
            // in both cases.
            submittingState.value = false
        }
    }
}
