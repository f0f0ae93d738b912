/*
 * Runs the submission of a new Explore character as an entry phase followed by a four-step wizard.
 * The entry phase either imports a character file through a launched block, which is handed
 * enterWizard and the form states, or picks and crops an image, whose callback stores the bytes
 * and turns on inWizard. Steps 0 to 2 edit identity and tags, modifier rules, and the detailed
 * texts with alternate greetings. Step 3 shows a local quality score and a review, and launches
 * the submit block with every state holder it reads or writes. submittingState keeps Submit
 * disabled while that block runs.
 */
package chat.noko.ui.screens.explore

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Modifier
import androidx.compose.ui.backhandler.BackHandler
import androidx.compose.ui.unit.dp
import chat.noko.core.api.ExploreApi
import chat.noko.core.explore.CharacterQualityScorer
import chat.noko.model.ExploreTagCategory
import chat.noko.model.PersonaType
import chat.noko.shared.resources.Res
import chat.noko.shared.resources.common_session_expired
import chat.noko.shared.resources.persona_edit_step_review
import chat.noko.ui.components.AltGreetingsEditor
import chat.noko.ui.components.CharacterReviewSections
import chat.noko.ui.components.ModifierRules
import chat.noko.ui.components.ModifierRulesEditor
import chat.noko.ui.components.ModifierRulesSummary
import chat.noko.ui.components.NokoScreenScaffold
import chat.noko.ui.components.NokoSectionCard
import chat.noko.ui.components.PersonaAvatarNameFields
import chat.noko.ui.components.PersonaDetailFields
import chat.noko.ui.components.WizardStepHeader
import chat.noko.ui.components.modifierRulesSaver
import chat.noko.ui.components.rememberAvatarCropFlow
import chat.noko.ui.platform.rememberFilePicker
import kotlinx.coroutines.launch
import org.jetbrains.compose.resources.stringResource

/**
 * Submit a character to Explore: start from a character file or an image, then a four-step
 * wizard (identity + tags, modifiers, details, review with the local quality score).
 */
@Composable
fun ExploreSubmitScreen(onBack: () -> Unit, onSubmitted: () -> Unit) {
    val scope = rememberCoroutineScope()
    val api = remember { ExploreApi.shared() }
    val picker = rememberFilePicker()
    // The single-value text fields use rememberSaveable, so they survive configuration changes
    // along with inWizard and step.
    val nameState = rememberSaveable { mutableStateOf("") }
    val taglineState = rememberSaveable { mutableStateOf("") }
    val descriptionState = rememberSaveable { mutableStateOf("") }
    val personalityState = rememberSaveable { mutableStateOf("") }
    val scenarioState = rememberSaveable { mutableStateOf("") }
    val greetingState = rememberSaveable { mutableStateOf("") }
    val exampleDialogueState = rememberSaveable { mutableStateOf("") }
    // The greetings list, picked tags, image bytes and the error and submitting flags use plain
    // remember. Unlike the text fields, they are not saved with instance state.
    val altGreetings: SnapshotStateList<String> = remember { mutableStateListOf() }
    val pickedTags: SnapshotStateList<String> = remember { mutableStateListOf() }
    // The rules are saved through modifierRulesSaver and start as an empty ModifierRules.
    val rulesState: MutableState<ModifierRules> = rememberSaveable(stateSaver = modifierRulesSaver) { mutableStateOf(ModifierRules()) }
    // Set by the crop callback or by enterWizard. Submit stays disabled while this is null.
    val masterBytesState = remember { mutableStateOf<ByteArray?>(null) }
    val errorState = remember { mutableStateOf<String?>(null) }
    val importErrorState = remember { mutableStateOf<String?>(null) }
    val submittingState = remember { mutableStateOf(false) }
    // Before the wizard: the entry phase (import a file or pick an image); then steps 0..3.
    var inWizard by rememberSaveable { mutableStateOf(false) }
    // Only Next raises step and only back lowers it. Next shows for step < 3 and back decrements
    // only above 0, so step stays within 0..3.
    var step by rememberSaveable { mutableIntStateOf(0) }
    val signInRequired = stringResource(Res.string.common_session_expired)
    val unrecognizedMsg = "This file isn't a character card we can read."
    // The cropped bytes replace the image. Started from the entry phase, this enters the wizard at
    // the current step. Started from step 0's avatar, it only swaps the picture, since inWizard is
    // already true and step is left alone.
    val crop = rememberAvatarCropFlow { bytes ->
        masterBytesState.value = bytes
        inWizard = true
    }
    // Tags are fetched once for this screen. Any failure is caught and leaves the list empty, so
    // the tag picker shows no categories rather than an error.
    val categories by produceState<List<ExploreTagCategory>>(emptyList()) {
        value = runCatching { api.tags().categories }.getOrDefault(emptyList())
    }

    // Unlike the crop path, this always restarts the wizard at step 0. Empty bytes become null, so
    // Submit stays disabled until an image is picked inside the wizard.
    fun enterWizard(bytes: ByteArray) {
        // An imported file without a picture leaves the image to be picked in the wizard.
        masterBytesState.value = bytes.takeIf { it.isNotEmpty() }
        inWizard = true
        step = 0
    }

    // Clears the previous import error before each attempt. enterWizard is passed by reference for
    // the block to call.
    fun importFromFile() {
        importErrorState.value = null
        scope.launch(
            block = ExploreSubmitScreenImportFromFile(
                picker, unrecognizedMsg, altGreetings, ::enterWizard, importErrorState, nameState,
                descriptionState, personalityState, scenarioState, greetingState, exampleDialogueState, rulesState,
            ),
        )
    }

    // submittingState is set true and the old error cleared before launching. Submit is disabled
    // from this tap until the block sets the flag back.
    fun doSubmit() {
        submittingState.value = true
        errorState.value = null
        scope.launch(
            block = ExploreSubmitScreenSubmit(
                signInRequired, api, altGreetings, pickedTags, onSubmitted, errorState, submittingState, nameState,
                taglineState, descriptionState, personalityState, scenarioState, greetingState, exampleDialogueState,
                rulesState, masterBytesState,
            ),
        )
    }

    // System back moves one step back while above step 0. At step 0, or before the wizard, it is
    // left to the caller's navigation.
    BackHandler(enabled = inWizard && step > 0) { step-- }

    // The toolbar back follows the same rule as BackHandler. For example, from step 2 it takes two
    // taps to reach step 0 and a third to leave the screen.
    NokoScreenScaffold(
        title = "Submit a character",
        onBack = { if (inWizard && step > 0) step-- else onBack() },
    ) { padding ->
        Column(
            Modifier.fillMaxSize().padding(padding).verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            if (!inWizard) {
                Text(
                    "Start from a character card (.png or .json) or from a picture.",
                    style = MaterialTheme.typography.bodyLarge,
                )
                Button(onClick = { importFromFile() }, modifier = Modifier.fillMaxWidth()) {
                    Text("Import character file")
                }
                OutlinedButton(onClick = { crop.launchPick() }, modifier = Modifier.fillMaxWidth()) {
                    Text("Pick an image")
                }
                importErrorState.value?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            } else {
                // stepCount 4 covers steps 0..3 of the when below, with step 3 as the review step.
                WizardStepHeader(step, stepCount = 4, reviewTitle = Res.string.persona_edit_step_review)
                when (step) {
                    0 -> {
                        PersonaAvatarNameFields(
                            type = PersonaType.CHARACTER,
                            avatarFileName = null,
                            onAvatarClick = { crop.launchPick() },
                            name = nameState.value,
                            onNameChange = { nameState.value = it },
                            avatarPreviewBytes = masterBytesState.value,
                        )
                        // Any edit that would make the tagline longer than 120 characters is
                        // dropped whole, not truncated. A paste that overflows therefore leaves
                        // the field unchanged.
                        OutlinedTextField(
                            value = taglineState.value,
                            onValueChange = { if (it.length <= 120) taglineState.value = it },
                            label = { Text("Tagline") },
                            singleLine = true,
                            modifier = Modifier.fillMaxWidth(),
                        )
                        // The picked list is cleared and refilled with the whole new selection on
                        // each change. At most 5 tags are allowed through maxSelected.
                        ExploreTagSections(
                            categories = categories,
                            selected = pickedTags.toSet(),
                            onSelectionChange = { pickedTags.clear(); pickedTags.addAll(it) },
                            maxSelected = 5,
                        )
                    }
                    1 -> ModifierRulesEditor(rules = rulesState.value, onRulesChange = { rulesState.value = it })
                    2 -> {
                        PersonaDetailFields(
                            type = PersonaType.CHARACTER,
                            description = descriptionState.value,
                            onDescriptionChange = { descriptionState.value = it },
                            personality = personalityState.value,
                            onPersonalityChange = { personalityState.value = it },
                            scenario = scenarioState.value,
                            onScenarioChange = { scenarioState.value = it },
                            showPersonalityScenario = true,
                            greetingMessage = greetingState.value,
                            onGreetingChange = { greetingState.value = it },
                            exampleDialogue = exampleDialogueState.value,
                            onExampleDialogueChange = { exampleDialogueState.value = it },
                            showExampleDialogue = true,
                        )
                        // Adding appends an empty string. A blank greeting is still scored,
                        // reviewed and passed to submit until the user removes it.
                        AltGreetingsEditor(
                            greetings = altGreetings,
                            onGreetingChange = { i, v -> altGreetings[i] = v },
                            onRemove = { altGreetings.removeAt(it) },
                            onAdd = { altGreetings.add("") },
                        )
                    }
                    else -> {
                        // The five main texts come first, then the alternate greetings spread
                        // after them. For example, two greetings give an array of seven strings.
                        QualityCard(
                            arrayOf(
                                descriptionState.value, personalityState.value, scenarioState.value,
                                greetingState.value, exampleDialogueState.value, *altGreetings.toTypedArray(),
                            ),
                        )
                        ModifierRulesSummary(rulesState.value)
                        CharacterReviewSections(
                            description = descriptionState.value,
                            personality = personalityState.value,
                            scenario = scenarioState.value,
                            greetingMessage = greetingState.value,
                            exampleDialogue = exampleDialogueState.value,
                            alternateGreetings = altGreetings.toList(),
                        )
                        errorState.value?.let { Text(it, color = MaterialTheme.colorScheme.error) }
                        // Needs a non-blank name and image bytes. The tagline, tags and every
                        // other text may still be empty at this point.
                        Button(
                            onClick = { doSubmit() },
                            enabled = !submittingState.value && nameState.value.isNotBlank() && masterBytesState.value != null,
                            modifier = Modifier.fillMaxWidth(),
                        ) { Text(if (submittingState.value) "Submitting…" else "Submit") }
                    }
                }
                // Next shows on steps 0 to 2 and moves forward without any checks. Step 3 ends
                // with Submit instead.
                if (step < 3) {
                    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
                        Button(onClick = { step++ }) { Text("Next") }
                    }
                }
            }
        }
    }
    // Composed in both phases, after the scaffold, because a crop can be started from the entry
    // phase or from step 0.
    crop.Overlay()
}

/** The local quality score of the authored fields, banded by the scorer's thresholds. */
@Composable
private fun QualityCard(fields: Array<String>) {
    // The fields are joined with a NUL separator, so different splits of the same text give
    // different keys; for example, ["ab","c"] and ["a","bc"] differ. Scoring reruns only when this
    // key changes.
    val key = fields.joinToString("\u0000")
    // The score is null only before the first result. A later key change restarts the producer but
    // keeps showing the old score until the new one is assigned.
    val score by produceState<CharacterQualityScorer.SlopScore?>(null, key) {
        value = CharacterQualityScorer.scoreFields(fields)
    }
    NokoSectionCard {
        Text("Quality score", style = MaterialTheme.typography.titleMedium)
        val s = score
        when {
            s == null -> Text("Scoring…")
            s.unscoreable -> Text("Too short to score — add more to the description and greetings.")
            else -> {
                // Thresholds are checked from the highest down, and the first one met names the
                // band. For example, a composite at or above THRESHOLD_OK but below THRESHOLD_GOOD
                // reads "OK".
                val band = when {
                    s.composite >= CharacterQualityScorer.THRESHOLD_GOOD -> "Good"
                    s.composite >= CharacterQualityScorer.THRESHOLD_OK -> "OK"
                    s.composite >= CharacterQualityScorer.THRESHOLD_WARN -> "Needs work"
                    else -> "Poor"
                }
                Text("${s.composite} / 100 · $band", style = MaterialTheme.typography.headlineSmall)
                Text("Voice ${s.voice} · Originality ${s.originality} · Variety ${s.variety}")
                if (s.flaggedWords.isNotEmpty()) {
                    // At most 8 overused words and 5 overused phrases are listed, each written as
                    // the phrase followed by ×count.
                    Text("Overused words: " + s.flaggedWords.take(8).joinToString { "${it.phrase} ×${it.count}" })
                }
                if (s.flaggedTrigrams.isNotEmpty()) {
                    Text("Overused phrases: " + s.flaggedTrigrams.take(5).joinToString { "${it.phrase} ×${it.count}" })
                }
            }
        }
    }
}
