/*
 * Drives persona and character editing through the settings navigation, the character wizard and
 * the import screen. Results are checked through ScreenTestEnv.entries, which reads the stored
 * entries from SettingsManager. Each test first clears the entry type it works with, so single()
 * and isEmpty() count only what that test made. tearDown clears both types and signs out
 * afterwards. saveSimpleEdit finds the editor's save button by its semantics, since it has no text
 * or description.
 */
package chat.noko.ui.screens

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.width
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.runComposeUiTest
import androidx.compose.ui.unit.dp
import chat.noko.core.CharacterCodec
import chat.noko.model.PersonaEntry
import chat.noko.model.PersonaType
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking

@OptIn(ExperimentalTestApi::class)
class PersonaScreensTest {
    /** Screen code resumes on network threads under the desktop test harness, which can deadlock it;
     *  a run stuck that way fails after this time and surefire runs it again (pom). */
    @get:org.junit.Rule
    val timeout: org.junit.rules.Timeout = org.junit.rules.Timeout.seconds(120)

    /**
     * Clears personas and characters and signs out after every test.
     */
    @AfterTest
    fun tearDown() = ScreenTestEnv.tearDown()

    /** The persona editor's save action: the one button without a description (a check icon). */
    private fun androidx.compose.ui.test.ComposeUiTest.saveSimpleEdit() = onNode(
        SemanticsMatcher("unlabelled button") {
            // onNode requires exactly one match, so a second unlabelled button on the editor would
            // make every call fail.
            it.config.getOrNull(SemanticsProperties.Role) == Role.Button && SemanticsProperties.ContentDescription !in it.config
        },
    ).performClick()

    @Test
    fun personaCreateEditDelete() = runComposeUiTest {
        ScreenTestEnv.setUp()
        ScreenTestEnv.clearEntries(PersonaType.PERSONA)
        // The same fixed-width host as the settings tests, opened at the settings list.
        setContent { Box(Modifier.width(420.dp)) { SettingsNavHost() } }
        onNodeWithText("Personas").performClick()
        onNodeWithText("No personas yet", substring = true).assertExists()
        onNodeWithContentDescription("Create").performClick()
        // Matches the editable field labelled "Name", not plain text that happens to say Name.
        onNode(hasSetTextAction() and hasText("Name")).performTextInput("Aoi")
        saveSimpleEdit()
        // Polls storage because saving finishes after the click returns.
        waitUntil(timeoutMillis = 5_000) { ScreenTestEnv.entries(PersonaType.PERSONA).any { it.name == "Aoi" } }

        onNodeWithText("Aoi").performClick()
        // Replacement rather than input overwrites whatever description the field already holds.
        onNode(hasSetTextAction() and hasText("Description")).performTextReplacement("A calm archer")
        saveSimpleEdit()
        // singleOrNull is null for zero or several personas, so this also shows the edit did not
        // add a second entry.
        waitUntil(timeoutMillis = 5_000) { ScreenTestEnv.entries(PersonaType.PERSONA).singleOrNull()?.description == "A calm archer" }

        onNodeWithContentDescription("Delete Aoi").performClick()
        // The confirmation's button is the last node reading "Delete", after any other text with
        // that word.
        onAllNodesWithText("Delete").onLast().performClick()
        waitUntil(timeoutMillis = 5_000) { ScreenTestEnv.entries(PersonaType.PERSONA).isEmpty() }
        onNodeWithText("No personas yet", substring = true).assertExists()
    }

    @Test
    fun characterWizardSaves() = runComposeUiTest {
        ScreenTestEnv.setUp()
        ScreenTestEnv.clearEntries(PersonaType.CHARACTER)
        var closed = false
        setContent { PersonaEditScreen(PersonaType.CHARACTER, null, onBack = { closed = true }) }
        onNode(hasSetTextAction() and hasText("Name")).performTextInput("Kuro")
        // Three Next presses move from step 1 to step 4; scrolling first brings the button into
        // view before the click.
        onNodeWithText("Next").performScrollTo().performClick()
        onNodeWithText("Next").performScrollTo().performClick()
        onNode(hasSetTextAction() and hasText("Description")).performTextInput("A black cat")
        onNodeWithText("Next").performScrollTo().performClick()
        onNodeWithText("Step 4 of 4").assertExists()
        // Saving ends the wizard through onBack, which the wait below observes.
        onNodeWithText("Save").performScrollTo().performClick()
        waitUntil(timeoutMillis = 5_000) { closed }
        val saved = ScreenTestEnv.entries(PersonaType.CHARACTER).single()
        assertEquals("Kuro", saved.name)
        assertEquals("A black cat", saved.description)
    }

    /** A .nokc export opens only with its passphrase and imports its characters. */
    @Test
    fun importNokcWithPassphrase() = runComposeUiTest {
        ScreenTestEnv.setUp()
        ScreenTestEnv.clearEntries(PersonaType.CHARACTER)
        val card = PersonaEntry(id = "c1", type = PersonaType.CHARACTER, name = "Mio", description = "A librarian", greetingMessage = "Hello!")
        // Exports one card sealed with the passphrase that is typed in below.
        val bytes = runBlocking { CharacterCodec.exportToNokcBytes(listOf(card), "correct horse".toCharArray()) }
        var closed = false
        setContent { CharacterImportScreen(bytes, onBack = { closed = true }) }
        // A wrong passphrase is refused in CharacterCodecTest: its shake, started from a decrypting
        // thread, can deadlock the desktop test harness (never the app, where it runs on the EDT).
        onNode(hasSetTextAction()).performTextInput("correct horse")
        onNodeWithText("Unlock").performClick()
        // The name appears only after decryption succeeds, so this waits up to 10 s for it.
        waitUntil(timeoutMillis = 10_000) { onAllNodesWithText("Mio").fetchSemanticsNodes().isNotEmpty() }
        // The button label carries the count of cards to import, here 1.
        onNodeWithText("Import 1").performClick()
        waitUntil(timeoutMillis = 5_000) { closed }
        val imported = ScreenTestEnv.entries(PersonaType.CHARACTER).single()
        assertEquals("Mio", imported.name)
        assertEquals("Hello!", imported.greetingMessage)
        // The import gives the card a fresh id instead of keeping the exported "c1".
        assertTrue(imported.id != "c1")
    }
}
