/*
 * Builds the Compose form for creating or editing a persona or a character: an avatar picker with
 * a name field, then a description field and, for characters only, further text fields.
 * PersonaFormFields stacks PersonaAvatarNameFields above PersonaDetailFields and forwards its
 * arguments to them. It passes no example-dialogue arguments, so through it that field stays
 * hidden by its false default. Every field is stateless: the caller holds each value and error
 * flag, receives edits through the change callbacks and can slide the name or description field
 * sideways with a shake offset.
 */
package chat.noko.ui.components

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Person
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import chat.noko.core.AvatarStorage
import chat.noko.model.PersonaType
import chat.noko.shared.resources.Res
import chat.noko.shared.resources.form_add_avatar_content_desc
import chat.noko.shared.resources.form_avatar_content_desc
import chat.noko.shared.resources.form_avatar_hint
import chat.noko.shared.resources.form_description_error
import chat.noko.shared.resources.form_description_label
import chat.noko.shared.resources.form_description_placeholder_character_default
import chat.noko.shared.resources.form_description_placeholder_persona_default
import chat.noko.shared.resources.form_example_dialogue_label
import chat.noko.shared.resources.form_example_dialogue_placeholder
import chat.noko.shared.resources.form_greeting_label
import chat.noko.shared.resources.form_greeting_placeholder
import chat.noko.shared.resources.form_name_error
import chat.noko.shared.resources.form_name_label
import chat.noko.shared.resources.form_name_placeholder_character
import chat.noko.shared.resources.form_name_placeholder_persona
import chat.noko.shared.resources.form_personality_label
import chat.noko.shared.resources.form_personality_placeholder
import chat.noko.shared.resources.form_scenario_label
import chat.noko.shared.resources.form_scenario_placeholder
import chat.noko.ui.theme.nokoFieldShape
import coil3.compose.AsyncImage
import org.jetbrains.compose.resources.stringResource

/**
 * Shared form fields for creating/editing a Persona or Character.
 */
@Composable
fun PersonaFormFields(
    type: PersonaType,
    // Avatar
    avatarFileName: String?,
    onAvatarClick: () -> Unit,
    // Name
    name: String,
    onNameChange: (String) -> Unit,
    nameError: Boolean = false,
    nameShakeOffset: Float = 0f,
    // Description (body text)
    description: String,
    onDescriptionChange: (String) -> Unit,
    descError: Boolean = false,
    descShakeOffset: Float = 0f,
    // Character-only fields
    personality: String = "",
    onPersonalityChange: (String) -> Unit = {},
    scenario: String = "",
    onScenarioChange: (String) -> Unit = {},
    // Whether to show personality and scenario for characters
    showPersonalityScenario: Boolean = false,
    greetingMessage: String = "",
    onGreetingChange: (String) -> Unit = {},
    // Layout
    avatarSize: Dp = 128.dp,
    fallbackIcon: ImageVector = Icons.Filled.Person,
    namePlaceholder: String? = null,
    descriptionPlaceholder: String? = null,
    avatarPreviewBytes: ByteArray? = null,
) {
    // ── Avatar + Name section ────────────────────────────────
    PersonaAvatarNameFields(
        type = type,
        avatarFileName = avatarFileName,
        onAvatarClick = onAvatarClick,
        name = name,
        onNameChange = onNameChange,
        nameError = nameError,
        nameShakeOffset = nameShakeOffset,
        avatarSize = avatarSize,
        fallbackIcon = fallbackIcon,
        namePlaceholder = namePlaceholder,
        avatarPreviewBytes = avatarPreviewBytes,
    )

    // ── Description + Character fields ───────────────────────
    PersonaDetailFields(
        type = type,
        description = description,
        onDescriptionChange = onDescriptionChange,
        descError = descError,
        descShakeOffset = descShakeOffset,
        personality = personality,
        onPersonalityChange = onPersonalityChange,
        scenario = scenario,
        onScenarioChange = onScenarioChange,
        showPersonalityScenario = showPersonalityScenario,
        greetingMessage = greetingMessage,
        onGreetingChange = onGreetingChange,
        descriptionPlaceholder = descriptionPlaceholder,
    )
}

/**
 * Avatar picker + name field.
 */
@Composable
fun PersonaAvatarNameFields(
    type: PersonaType,
    avatarFileName: String?,
    onAvatarClick: () -> Unit,
    name: String,
    onNameChange: (String) -> Unit,
    nameError: Boolean = false,
    nameShakeOffset: Float = 0f,
    avatarSize: Dp = 128.dp,
    fallbackIcon: ImageVector = Icons.Filled.Person,
    namePlaceholder: String? = null,
    avatarPreviewBytes: ByteArray? = null,
) {
    // An explicit namePlaceholder wins. Otherwise the placeholder text follows the type: PERSONA
    // gets the persona text, and every other type gets the character text.
    val namePlaceholderText = namePlaceholder ?: stringResource(
        if (type == PersonaType.PERSONA) Res.string.form_name_placeholder_persona
        else Res.string.form_name_placeholder_character,
    )

    // Avatar picker section — centered large avatar
    Column(
        modifier = Modifier.fillMaxWidth(),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // clip comes before clickable, so the press ripple is drawn inside the circle rather than
        // the square bounds of avatarSize.
        Box(
            modifier = Modifier
                .size(avatarSize)
                .clip(CircleShape)
                .clickable(onClick = onAvatarClick),
            contentAlignment = Alignment.Center,
        ) {
            // Freshly picked preview bytes take priority over a stored file name. The file name is
            // turned into a path string through AvatarStorage.getPath, and Coil's AsyncImage
            // accepts either a ByteArray or a String as its model.
            val avatarModel = avatarPreviewBytes
                ?: avatarFileName?.let { AvatarStorage.getPath(it).toString() }
            // When there are neither bytes nor a file name, the picker shows the fallback icon,
            // labelled as an invitation to add an avatar.
            if (avatarModel != null) {
                // ContentScale.Crop fills the square box without distortion. The extra circle clip
                // keeps the image round even though the parent Box is already clipped.
                AsyncImage(
                    model = avatarModel,
                    contentDescription = stringResource(Res.string.form_avatar_content_desc),
                    modifier = Modifier
                        .fillMaxSize()
                        .clip(CircleShape),
                    contentScale = ContentScale.Crop,
                )
            } else {
                // The icon is scaled to 40% of the avatar. With the default 128.dp avatar, this
                // gives a 51.2.dp icon centred in the circle.
                Icon(
                    imageVector = fallbackIcon,
                    contentDescription = stringResource(Res.string.form_add_avatar_content_desc),
                    modifier = Modifier.size(avatarSize * 0.4f),
                    tint = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        }

        // This spacer and the hint below sit inside the centred Column, so the hint lines up under
        // the avatar.
        Spacer(modifier = Modifier.height(4.dp))

        // The hint text is always shown, whether or not an avatar is set.
        Text(
            text = stringResource(Res.string.form_avatar_hint),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall,
        )
    }

    // This spacer separates the avatar column from the name field, which is emitted directly into
    // the caller's layout.
    Spacer(modifier = Modifier.height(4.dp))

    // Input past the length limit is ignored
    val limitedNameChange = { v: String -> if (v.length <= 100) onNameChange(v) }
    // The shake offset is in pixels and only moves the field horizontally, so neighbouring layout
    // does not shift. toInt truncates toward zero, so 7.9f places the field 7 px right and -3.6f
    // places it 3 px left.
    val nameModifier = Modifier.fillMaxWidth().offset { IntOffset(nameShakeOffset.toInt(), 0) }
    // Edits only reach onNameChange when the new text is at most 100 characters. An edit that
    // would exceed this is dropped whole, so pasting 150 characters leaves the field as it was
    // instead of truncating. singleLine keeps Enter from adding newlines.
    OutlinedTextField(
        value = name,
        onValueChange = limitedNameChange,
        modifier = nameModifier,
        label = { Text(stringResource(Res.string.form_name_label)) },
        placeholder = { Text(namePlaceholderText) },
        supportingText = if (nameError) {
            { Text(stringResource(Res.string.form_name_error)) }
        } else null,
        isError = nameError,
        singleLine = true,
        shape = nokoFieldShape,
    )
}

/**
 * Description textarea + character detail fields (personality, scenario, greeting, example dialogue).
 */
@Composable
fun PersonaDetailFields(
    type: PersonaType,
    description: String,
    onDescriptionChange: (String) -> Unit,
    descError: Boolean = false,
    descShakeOffset: Float = 0f,
    personality: String = "",
    onPersonalityChange: (String) -> Unit = {},
    scenario: String = "",
    onScenarioChange: (String) -> Unit = {},
    showPersonalityScenario: Boolean = false,
    greetingMessage: String = "",
    onGreetingChange: (String) -> Unit = {},
    exampleDialogue: String = "",
    onExampleDialogueChange: (String) -> Unit = {},
    showExampleDialogue: Boolean = false,
    descriptionPlaceholder: String? = null,
) {
    // Same precedence as the name placeholder: an explicit descriptionPlaceholder wins, otherwise
    // PERSONA picks its own default and every other type gets the character default.
    val descPlaceholder = descriptionPlaceholder ?: stringResource(
        if (type == PersonaType.PERSONA) Res.string.form_description_placeholder_persona_default
        else Res.string.form_description_placeholder_character_default,
    )
    // Sets a minimum height of 160.dp so the description opens as a multi-line area. It can grow
    // taller, and it shakes horizontally by the truncated pixel offset in the same way as the name
    // field.
    val descModifier = Modifier.fillMaxWidth().heightIn(min = 160.dp).offset { IntOffset(descShakeOffset.toInt(), 0) }

    // The description cap is 10000 characters. Text of exactly 10000 is accepted, while an edit
    // producing 10001 is discarded without any call.
    val limitedDescChange = { v: String -> if (v.length <= 10000) onDescriptionChange(v) }
    // Unlike the name field, this field has no singleLine, so it wraps and accepts newlines. The
    // error text appears only while descError is true.
    OutlinedTextField(
        value = description,
        onValueChange = limitedDescChange,
        modifier = descModifier,
        label = { Text(stringResource(Res.string.form_description_label)) },
        placeholder = { Text(descPlaceholder) },
        supportingText = if (descError) {
            { Text(stringResource(Res.string.form_description_error)) }
        } else null,
        isError = descError,
        shape = nokoFieldShape,
    )

    // ── Character-only fields ────────────────────────────────
    if (type == PersonaType.CHARACTER) {
        // For characters, personality and scenario appear only when the caller opts in, and they
        // are always shown together as a pair.
        if (showPersonalityScenario) {
            // Personality, scenario, greeting and example dialogue all share a 5000-character cap,
            // applied the same way as the others: over-long edits are ignored rather than cut.
            val limitedPersonalityChange = { v: String -> if (v.length <= 5000) onPersonalityChange(v) }
            // These detail fields take no error flag or shake offset, so the form shows no
            // validation state for them.
            OutlinedTextField(
                value = personality,
                onValueChange = limitedPersonalityChange,
                modifier = Modifier.fillMaxWidth().heightIn(min = 120.dp),
                label = { Text(stringResource(Res.string.form_personality_label)) },
                placeholder = { Text(stringResource(Res.string.form_personality_placeholder)) },
                shape = nokoFieldShape,
            )
            // The scenario field has the same 5000-character cap and 120.dp minimum height as the
            // personality field above it.
            val limitedScenarioChange = { v: String -> if (v.length <= 5000) onScenarioChange(v) }
            // The scenario field follows the personality field directly, with no spacer between
            // them. Any spacing has to come from the caller's container.
            OutlinedTextField(
                value = scenario,
                onValueChange = limitedScenarioChange,
                modifier = Modifier.fillMaxWidth().heightIn(min = 120.dp),
                label = { Text(stringResource(Res.string.form_scenario_label)) },
                placeholder = { Text(stringResource(Res.string.form_scenario_placeholder)) },
                shape = nokoFieldShape,
            )
        }

        // The greeting is the only character field shown without an extra flag, so every CHARACTER
        // form includes it.
        val limitedGreetingChange = { v: String -> if (v.length <= 5000) onGreetingChange(v) }
        // Like the other character fields, it starts at 120.dp tall and grows with its content.
        OutlinedTextField(
            value = greetingMessage,
            onValueChange = limitedGreetingChange,
            modifier = Modifier.fillMaxWidth().heightIn(min = 120.dp),
            label = { Text(stringResource(Res.string.form_greeting_label)) },
            placeholder = { Text(stringResource(Res.string.form_greeting_placeholder)) },
            shape = nokoFieldShape,
        )

        // Example dialogue needs both the CHARACTER type and showExampleDialogue. It renders last,
        // after the greeting.
        if (showExampleDialogue) {
            // The same 5000-character rule applies here, so an edit that would exceed the cap
            // never reaches onExampleDialogueChange.
            val limitedExampleChange = { v: String -> if (v.length <= 5000) onExampleDialogueChange(v) }
            // When the field is hidden, the caller's exampleDialogue value is still kept. It is
            // simply not displayed or editable.
            OutlinedTextField(
                value = exampleDialogue,
                onValueChange = limitedExampleChange,
                modifier = Modifier.fillMaxWidth().heightIn(min = 120.dp),
                label = { Text(stringResource(Res.string.form_example_dialogue_label)) },
                placeholder = { Text(stringResource(Res.string.form_example_dialogue_placeholder)) },
                shape = nokoFieldShape,
            )
        }
    }
}
