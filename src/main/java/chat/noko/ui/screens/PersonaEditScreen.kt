/*
 * Creates or edits one persona or character entry. PersonaEditScreen sends CHARACTER to a
 * four-step wizard and every other type to a single form. Both screens collect
 * SettingsManager.allEntries, look up the entry for editId, and seed one state holder per field
 * from it. The entry id is reused or freshly generated before anything is saved, so a cropped
 * avatar can be stored under it early. Saving is launched in the composition's coroutine scope and
 * is handed the state holders themselves rather than copies of their values.
 */
package chat.noko.ui.screens

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.toMutableStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.backhandler.BackHandler
import androidx.compose.ui.unit.dp
import chat.noko.core.AvatarStorage
import chat.noko.core.SettingsManager
import chat.noko.model.PersonaType
import chat.noko.shared.resources.Res
import chat.noko.shared.resources.form_description_placeholder_persona
import chat.noko.shared.resources.persona_edit_step_review
import chat.noko.shared.resources.persona_edit_title_edit_character
import chat.noko.shared.resources.persona_edit_title_edit_persona
import chat.noko.shared.resources.persona_edit_title_new_character
import chat.noko.shared.resources.persona_edit_title_new_persona
import chat.noko.ui.components.AltGreetingsEditor
import chat.noko.ui.components.CharacterReviewSections
import chat.noko.ui.components.ModifierRules
import chat.noko.ui.components.ModifierRulesEditor
import chat.noko.ui.components.ModifierRulesSummary
import chat.noko.ui.components.NokoScreenScaffold
import chat.noko.ui.components.PersonaAvatarNameFields
import chat.noko.ui.components.PersonaDetailFields
import chat.noko.ui.components.PersonaFormFields
import chat.noko.ui.components.WizardStepHeader
import chat.noko.ui.components.rememberAvatarCropFlow
import chat.noko.ui.platform.rememberNokoHaptics
import kotlin.uuid.Uuid
import kotlinx.coroutines.launch
import org.jetbrains.compose.resources.stringResource

/**
 * Number of wizard steps: avatar and name, modifier rules, details, then review. They are indices
 * 0 to 3, and the `when` below treats any index above 2 as review.
 */
private const val CHARACTER_STEP_COUNT = 4

/**
 * Only CHARACTER takes the wizard. The early return keeps the two screens from ever composing
 * together.
 */
@Composable
fun PersonaEditScreen(type: PersonaType, editId: String?, onBack: () -> Unit) {
    if (type == PersonaType.CHARACTER) {
        CharacterEditWizard(editId, onBack)
        return
    }
    PersonaSimpleEdit(editId, onBack)
}

/**
 * Single-page form for the name, description and avatar of a non-character entry.
 */
@Composable
private fun PersonaSimpleEdit(editId: String?, onBack: () -> Unit) {
    val scope = rememberCoroutineScope()
    val haptics = rememberNokoHaptics()
    // The list starts empty, so on the first frame `existing` is null even when editId is set. It
    // resolves once the flow emits.
    val allEntries by SettingsManager.allEntries.collectAsState(initial = emptyList())
    // Keyed on both inputs, so every new emission of the list re-runs the lookup. A null editId
    // always yields null, which means create.
    val existing = remember(allEntries, editId) {
        editId?.let { SettingsManager.getEntry(allEntries, it) }
    }
    // The field states are keyed on `existing`, so a change in it rebuilds them and drops unsaved
    // edits. For example, when editing, name is "" on the empty first frame, then becomes the
    // stored name when the entries arrive.
    val nameState = remember(existing) { mutableStateOf(existing?.name ?: "") }
    var name by nameState
    val fallbackDesc = stringResource(Res.string.form_description_placeholder_persona)
    // Without an existing entry, the description starts as the localized placeholder text. Because
    // fallbackDesc is a key, a change in that string also resets the description.
    val descriptionState = remember(existing, fallbackDesc) {
        mutableStateOf(existing?.description ?: fallbackDesc)
    }
    var description by descriptionState
    val avatarFileName = remember(existing) { mutableStateOf(existing?.avatarFileName) }
    // For a new entry `existing` stays null, so this random id stays fixed across recompositions.
    // The avatar file and the later save therefore share the same id.
    val entryId = remember(existing) { existing?.id ?: Uuid.random().toString() }
    // The crop result is written through AvatarStorage under entryId. The returned file name goes
    // into avatarFileName, which the form reads.
    val picker = rememberAvatarCropFlow { bytes ->
        avatarFileName.value = AvatarStorage.saveBytes(bytes, entryId)
    }

    // The title depends only on whether editId is null, not on whether the lookup found an entry.
    val title = stringResource(
        if (editId == null) Res.string.persona_edit_title_new_persona
        else Res.string.persona_edit_title_edit_persona
    )
    // While the crop overlay is showing it replaces the whole screen.
    if (picker.Overlay()) return

    // The check action below is the only way to save on this screen.
    NokoScreenScaffold(
        title = title,
        onBack = onBack,
        topBarActions = {
            IconButton(onClick = {
                if (name.isBlank()) return@IconButton
                haptics.confirm()
                scope.launch(
                    block = PersonaEditScreenSavePersona(
                        entryId, existing, onBack, nameState, descriptionState, avatarFileName
                    )
                )
            }) {
                Icon(Icons.Default.Check, contentDescription = null)
            }
        },
    ) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .imePadding()
                .verticalScroll(rememberScrollState())
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // The fields are always rendered as PERSONA here, whatever non-character type the
            // caller passed.
            PersonaFormFields(
                type = PersonaType.PERSONA,
                avatarFileName = avatarFileName.value,
                onAvatarClick = {
                    haptics.tap(); picker.launchPick()
                },
                name = name, onNameChange = { name = it },
                description = description, onDescriptionChange = { description = it },
            )
        }
    }
}

/**
 * Wizard for character entries. One `step` index selects which part of the shared state is shown,
 * and everything is saved together from the review step.
 */
@Composable
private fun CharacterEditWizard(editId: String?, onBack: () -> Unit) {
    val scope = rememberCoroutineScope()
    val haptics = rememberNokoHaptics()
    val allEntries by SettingsManager.allEntries.collectAsState(initial = emptyList())
    val existing = remember(allEntries, editId) {
        editId?.let { SettingsManager.getEntry(allEntries, it) }
    }

    // Not keyed on `existing`, so a reload of the entry list keeps the user on the same step while
    // the field values are rebuilt.
    var step by remember { mutableIntStateOf(0) }
    // Like the simple form, each field resets from `existing` whenever the lookup result changes.
    val nameState = remember(existing) { mutableStateOf(existing?.name ?: "") }
    var name by nameState
    val descriptionState = remember(existing) { mutableStateOf(existing?.description ?: "") }
    var description by descriptionState
    val personalityState = remember(existing) { mutableStateOf(existing?.personality ?: "") }
    var personality by personalityState
    val scenarioState = remember(existing) { mutableStateOf(existing?.scenario ?: "") }
    var scenario by scenarioState
    val greetingState = remember(existing) { mutableStateOf(existing?.greetingMessage ?: "") }
    var greeting by greetingState
    val exampleDialogueState = remember(existing) { mutableStateOf(existing?.exampleDialogue ?: "") }
    var exampleDialogue by exampleDialogueState
    // The greetings are copied into a snapshot list so that in-place edits, removals and additions
    // by the editor trigger recomposition.
    val altGreetings = remember(existing) {
        (existing?.alternateGreetings ?: emptyList()).toMutableStateList()
    }
    // Required and blocked modifiers are held as one value, which the editor replaces as a whole.
    val rules = remember(existing) {
        mutableStateOf(
            ModifierRules(
                required = existing?.requiredModifiers ?: emptyList(),
                blocked = existing?.blockedModifiers ?: emptyList()
            )
        )
    }

    val avatarFileName = remember(existing) { mutableStateOf(existing?.avatarFileName) }
    val entryId = remember(existing) { existing?.id ?: Uuid.random().toString() }
    // The crop callback object is remembered, so the same instance is reused until the avatar
    // state or entry id changes.
    val picker = rememberAvatarCropFlow(
        remember(avatarFileName, entryId) {
            PersonaEditScreenSaveCroppedAvatar(entryId, avatarFileName)
        }
    )

    val title = stringResource(
        if (editId == null) Res.string.persona_edit_title_new_character
        else Res.string.persona_edit_title_edit_character
    )

    // System back moves one step back while past step 0. At step 0 this handler is disabled, so
    // default back handling takes over.
    BackHandler(enabled = step > 0) { step -= 1 }
    // Saving has no blank-name check of its own. It relies on the review button's enabled flag.
    val save: () -> Unit = {
        haptics.confirm()
        scope.launch(
            block = PersonaEditScreenSaveCharacter(
                entryId, altGreetings, existing, onBack,
                nameState, descriptionState, personalityState,
                scenarioState, greetingState, exampleDialogueState,
                rules, avatarFileName
            )
        )
    }

    // While the crop overlay is showing it replaces the whole screen.
    if (picker.Overlay()) return

    // Top-bar back matches BackHandler: it moves to the previous step, and only leaves the screen
    // from step 0.
    NokoScreenScaffold(
        title = title,
        onBack = { if (step > 0) step -= 1 else onBack() },
    ) { padding ->
        AnimatedContent(
            targetState = step,
            modifier = Modifier.fillMaxSize().padding(padding),
            transitionSpec = { fadeIn() togetherWith fadeOut() },
            label = "character-edit-step",
        ) { current ->
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .imePadding()
                    .verticalScroll(rememberScrollState())
                    .padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(16.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                // The header gets the animated step, so during a fade each copy of the content
                // labels its own step.
                WizardStepHeader(
                    step = current,
                    stepCount = CHARACTER_STEP_COUNT,
                    reviewTitle = Res.string.persona_edit_step_review,
                )

                // `current` is the step this copy of the content was created for, so outgoing
                // content keeps its layout while it fades.
                when (current) {
                    // Avatar and name step. The crop picker launched here shows its overlay in
                    // place of the whole wizard.
                    0 -> {
                        Column(
                            modifier = Modifier.fillMaxWidth(),
                            verticalArrangement = Arrangement.spacedBy(16.dp),
                            horizontalAlignment = Alignment.CenterHorizontally
                        ) {
                            PersonaAvatarNameFields(
                                type = PersonaType.CHARACTER,
                                avatarFileName = avatarFileName.value,
                                onAvatarClick = { haptics.tap(); picker.launchPick() },
                                name = name, onNameChange = { name = it },
                            )
                        }
                        // Moving on needs a non-blank name, the same check the Save button uses.
                        Button(
                            onClick = { haptics.tap(); step = 1 },
                            enabled = name.isNotBlank(),
                            modifier = Modifier.fillMaxWidth()
                        ) { Text("Next") }
                    }
                    // Modifier rules step. There is no validation, so Next is always enabled.
                    1 -> {
                        ModifierRulesEditor(
                            rules = rules.value,
                            onRulesChange = { rules.value = it }
                        )
                        Button(
                            onClick = { haptics.tap(); step = 2 },
                            modifier = Modifier.fillMaxWidth()
                        ) { Text("Next") }
                    }
                    // Detail step. Every field is optional, and personality, scenario and example
                    // dialogue are shown explicitly for characters.
                    2 -> {
                        PersonaDetailFields(
                            type = PersonaType.CHARACTER,
                            description = description, onDescriptionChange = { description = it },
                            personality = personality, onPersonalityChange = { personality = it },
                            scenario = scenario, onScenarioChange = { scenario = it },
                            showPersonalityScenario = true,
                            greetingMessage = greeting, onGreetingChange = { greeting = it },
                            exampleDialogue = exampleDialogue, onExampleDialogueChange = { exampleDialogue = it },
                            showExampleDialogue = true,
                        )
                        // Greetings are edited by index in the state list. Add appends an empty
                        // string, which is kept as an entry until it is removed.
                        AltGreetingsEditor(
                            greetings = altGreetings,
                            onGreetingChange = { i, v -> altGreetings[i] = v },
                            onRemove = { altGreetings.removeAt(it) },
                            onAdd = { haptics.tap(); altGreetings.add("") },
                        )
                        Button(
                            onClick = { haptics.tap(); step = 3 },
                            modifier = Modifier.fillMaxWidth()
                        ) { Text("Next") }
                    }
                    else -> {
                        // Review step, reached at index 3. It only shows the current rules and
                        // fields and does not edit them.
                        ModifierRulesSummary(rules = rules.value)
                        CharacterReviewSections(
                            description = description,
                            personality = personality,
                            scenario = scenario,
                            greetingMessage = greeting,
                            exampleDialogue = exampleDialogue,
                            alternateGreetings = altGreetings,
                        )
                        // Save starts the coroutine built in `save`. It stays disabled while the
                        // name is blank.
                        Button(
                            onClick = save,
                            enabled = name.isNotBlank(),
                            modifier = Modifier.fillMaxWidth()
                        ) { Text("Save") }
                    }
                }
            }
        }
    }
}
