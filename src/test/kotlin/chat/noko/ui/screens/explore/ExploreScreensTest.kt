/*
 * Exercises the Explore screens against StubServer. setUp clears the stub's cards and signs in for
 * a token; submit posts cards directly through ExploreApi, then the tests render ExploreTab,
 * ExploreDetailScreen or MyCharactersScreen and check both the nodes and stub.state. waitForText
 * polls for text, and before compares on-screen bounds to check grid order. The last test runs
 * outside Compose, calling the submit closure with hand-built state.
 */
package chat.noko.ui.screens.explore

import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.runComposeUiTest
import chat.noko.core.SettingsManager
import chat.noko.core.api.ExploreApi
import chat.noko.core.api.SubmitMeta
import chat.noko.core.auth.AuthManager
import chat.noko.core.explore.CharacterQualityScorer
import chat.noko.model.ModifierConstraint
import chat.noko.stubs.StubServer
import chat.noko.ui.components.ModifierRules
import chat.noko.ui.screens.MyCharactersScreen
import chat.noko.ui.screens.ScreenTestEnv
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlin.test.AfterTest
import kotlin.test.BeforeTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue

/** The Explore jobs through the screens, against the server stand-in. */
@OptIn(ExperimentalTestApi::class)
class ExploreScreensTest {
    /** Screen code resumes on network threads under the desktop test harness, which can deadlock it;
     *  a run stuck that way fails after this time and surefire runs it again (pom). */
    @get:org.junit.Rule
    val timeout: org.junit.rules.Timeout = org.junit.rules.Timeout.seconds(120)

    /**
     * Set in setUp before each test, as are the stub and the token.
     */
    private lateinit var stub: StubServer
    private lateinit var token: String
    /**
     * A few fixed bytes sent as every submitted card's image, labelled "image/jpeg".
     */
    private val image = byteArrayOf(0xFF.toByte(), 0xD8.toByte(), 1, 2, 3, 0xFF.toByte(), 0xD9.toByte())

    @BeforeTest
    fun setUp() {
        stub = ScreenTestEnv.setUp()
        // Test code holds stub.state.lock whenever it changes the stub's state, as it does here.
        synchronized(stub.state.lock) { stub.state.cards.clear() }
        token = runBlocking {
            AuthManager.devLogin("ayla@example.com")
            // The access token must exist after sign-in; submit passes it with every card.
            AuthManager.ensureFreshAccess()!!
        }
    }

    @AfterTest
    fun tearDown() {
        runBlocking { AuthManager.signOut() }
    }

    /**
     * Returns the id the stub gives the new card.
     */
    private fun submit(meta: SubmitMeta): String = runBlocking { ExploreApi.shared().submit(token, meta, image, "image/jpeg").id }

    private fun ComposeUiTest.waitForText(text: String, present: Boolean = true) = waitUntil(timeoutMillis = 10_000) {
        // With present = false it waits until no node contains the text, as after a filter or
        // delete.
        onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() == present
    }

    /** Whether [a]'s card comes before [b]'s in the grid's reading order. */
    private fun ComposeUiTest.before(a: String, b: String): Boolean {
        val ra = onAllNodesWithText(a).onFirst().fetchSemanticsNode().boundsInRoot
        val rb = onAllNodesWithText(b).onFirst().fetchSemanticsNode().boundsInRoot
        // Row first, then column: tops 10 and 10 with lefts 5 and 80 put a before b; a top of 10
        // against 40 puts a first whatever the lefts.
        return ra.top < rb.top || (ra.top == rb.top && ra.left < rb.left)
    }

    @Test
    fun listSortsAndFiltersByTag() = runComposeUiTest {
        submit(SubmitMeta(name = "Ayla", tags = listOf("fantasy")))
        submit(SubmitMeta(name = "Boris", tags = listOf("sci-fi")))
        submit(SubmitMeta(name = "Cleo", tags = listOf("fantasy")))
        // Finds Ayla's card by the string form of its metadata.
        val ayla = stub.state.cards.values.single { it.meta.toString().contains("Ayla") }
        // Five downloads put Ayla first under Popular, while Recent puts Cleo, submitted last,
        // ahead of her.
        ayla.downloads = 5
        setContent { ExploreTab() }

        waitForText("Ayla")
        assertTrue(before("Cleo", "Ayla"), "Recent puts the newest first")
        onNodeWithText("Popular").performClick()
        waitUntil(timeoutMillis = 10_000) { before("Ayla", "Cleo") }

        onNodeWithContentDescription("Filter").performClick()
        waitForText("Sci-fi")
        // Picking Fantasy then going Back leaves the list filtered to the two fantasy cards.
        onNodeWithText("Fantasy").performClick()
        onNodeWithContentDescription("Back").performClick()
        waitForText("Boris", present = false)
        waitForText("Cleo")

        // The selected tag's chip removes it again.
        onNodeWithText("Fantasy").performClick()
        waitForText("Boris")
    }

    @Test
    fun nextPageLoadsAtTheEndWhileTheFirstStaysInView() = runComposeUiTest {
        // Submits Card0 to Card29 in order, so the newest, Card29, leads the list.
        repeat(30) { submit(SubmitMeta(name = "Card$it")) }
        setContent { ExploreTab() }

        waitForText("Card29")
        waitForIdle()
        onNodeWithText("Card29").assertIsDisplayed()
        // Card0, the oldest, is not in the list that loads first.
        waitForText("Card0", present = false)
        // Scrolling toward the end of the grid loads more cards, and Card0 arrives with them.
        onNode(hasScrollToIndexAction()).performScrollToIndex(24)
        waitForText("Card0")
    }

    @Test
    fun detailShowsTheCardAndItsTagFiltersTheList() = runComposeUiTest {
        submit(SubmitMeta(name = "Boris", tags = listOf("sci-fi")))
        submit(
            SubmitMeta(
                name = "Cleo",
                tagline = "A retired cartographer",
                description = "Cleo maps forgotten coastlines.",
                altGreetings = listOf("The tide is low today."),
                tags = listOf("mentor"),
                requiredModifiers = listOf(ModifierConstraint("internal_thoughts", "on")),
            ),
        )
        setContent { ExploreTab() }
        waitForText("Cleo")
        onNodeWithText("Cleo").performClick()
        waitForText("Cleo maps forgotten coastlines.")
        waitForText("The tide is low today.")
        waitForText("A retired cartographer")

        // The card's "mentor" tag shows as "Mentor"; tapping it returns to a list filtered to that
        // tag.
        onNodeWithText("Mentor").performClick()
        waitForText("Cleo")
        waitForText("Boris", present = false)
    }

    @Test
    fun addAndChatImportsTheCharacterUnderItsId() = runComposeUiTest {
        val id = submit(SubmitMeta(name = "Dara", description = "A beekeeper.", greeting = "Welcome to the hives."))
        var started: String? = null
        setContent { ExploreTab(onStartChat = { started = it }) }
        waitForText("Dara")
        onNodeWithText("Dara").performClick()
        waitForText("Add & chat")
        onNodeWithText("Add & chat").performClick()
        // onStartChat receives the imported character's id.
        waitUntil(timeoutMillis = 10_000) { started != null }

        assertEquals(id, started)
        val saved = runBlocking { SettingsManager.characters.first() }.single { it.id == id }
        assertEquals("Dara", saved.name)
        assertEquals("Welcome to the hives.", saved.greetingMessage)
        // The card's image is stored as the new character's avatar.
        assertNotNull(saved.avatarFileName)
        // Adding the card counts one download on the stub.
        assertEquals(1L, stub.state.cards.getValue(id).downloads)
    }

    @Test
    fun reportSendsTheReason() = runComposeUiTest {
        val id = submit(SubmitMeta(name = "Eve"))
        setContent { ExploreDetailScreen(id = id, onBack = {}) }
        waitForText("Eve")
        onNodeWithContentDescription("More options").performClick()
        onNodeWithText("Report").performClick()
        // The reason is sent trimmed: "  spam  " arrives as "spam".
        onNodeWithText("Reason").performTextInput("  spam  ")
        onNodeWithText("Send").performClick()
        waitForText("Report sent")

        assertEquals(listOf("spam"), stub.state.cards.getValue(id).reports)
    }

    @Test
    fun ownSubmissionsShowTheirStatusAndOnlyApprovedOnesOpen() = runComposeUiTest {
        val gale = submit(SubmitMeta(name = "Gale"))
        val hana = submit(SubmitMeta(name = "Hana"))
        // Hana is set to pending, shown as "In review"; Gale keeps the approved status.
        synchronized(stub.state.lock) { stub.state.cards.getValue(hana).status = "pending" }
        var opened: String? = null
        setContent { MyCharactersScreen(onBack = {}, onOpenCharacter = { opened = it }) }
        waitForText("In review")
        waitForText("Approved")

        // Clicking a card still in review does not call onOpenCharacter.
        onNodeWithText("Hana").performClick()
        waitForIdle()
        assertNull(opened)
        onNodeWithText("Gale").performClick()
        waitUntil(timeoutMillis = 10_000) { opened == gale }
    }

    @Test
    fun deleteRemovesTheSubmission() = runComposeUiTest {
        val id = submit(SubmitMeta(name = "Ivo"))
        setContent { MyCharactersScreen(onBack = {}, onOpenCharacter = {}) }
        waitForText("Ivo")
        onNodeWithContentDescription("Delete").performClick()
        // The first Delete is the icon found by description, this one is the confirmation's text
        // button.
        onNodeWithText("Delete").performClick()
        waitForText("Ivo", present = false)

        // The card is gone from the stub's store, read under its lock.
        assertTrue(synchronized(stub.state.lock) { id !in stub.state.cards })
    }

    /**
     * Runs in runBlocking, not a Compose test, since no UI is rendered.
     */
    @Test
    fun submitSendsTheFormWithItsModifiersAndScoresIt() = runBlocking {
        // The file and image pickers are system dialogs, so the submit step runs from the
        // screen's own submit closure with the wizard's filled-in state.
        val description = "Fern keeps a tapestry of pressed flowers, a testament to every spring she has seen, " +
            "and she talks to each visitor about the one they remind her of while the kettle slowly boils over."
        val rules = ModifierRules(required = listOf(ModifierConstraint("internal_thoughts", "off")), blocked = listOf("auto_format"))
        var submitted = false
        val error = mutableStateOf<String?>(null)
        val submitting = mutableStateOf(true)
        // Builds the screen's submit closure from hand-made state and runs it in this runBlocking
        // scope; name " Fern " and greetings " Hello! " and " " go in untrimmed.
        ExploreSubmitScreenSubmit(
            "sign in", ExploreApi.shared(), mutableStateListOf(" Hello! ", " "), mutableStateListOf("fantasy"),
            { submitted = true }, error, submitting, mutableStateOf(" Fern "), mutableStateOf("Herbalist"),
            mutableStateOf(description), mutableStateOf(""), mutableStateOf(""), mutableStateOf("Come in."),
            mutableStateOf(""), mutableStateOf(rules), mutableStateOf(image),
        ).invoke(this)

        assertNull(error.value)
        assertTrue(submitted)
        // submitting starts true and is set back to false once the submit finishes.
        assertEquals(false, submitting.value)
        // setUp emptied the stub's cards, so this list holds only Fern's card.
        val card = ExploreApi.shared().list().cards.single()
        val full = ExploreApi.shared().get(card.id)
        assertEquals("Fern", full.name)
        // Blank alternate greetings are dropped and the rest trimmed: [" Hello! ", " "] becomes
        // ["Hello!"].
        assertEquals(listOf("Hello!"), full.altGreetings)
        assertEquals(rules.required, full.requiredModifiers)
        assertEquals(rules.blocked, full.blockedModifiers)

        // The review step's score of the same fields: two slop words and one slop trigram.
        val score = CharacterQualityScorer.scoreFields(arrayOf(description, "Come in."))
        assertEquals(listOf("tapestry", "testament"), score.flaggedWords.map { it.phrase })
        assertEquals(listOf("a testament to"), score.flaggedTrigrams.map { it.phrase })
        // With those flags the composite score falls below THRESHOLD_GOOD.
        assertTrue(score.composite < CharacterQualityScorer.THRESHOLD_GOOD)
    }
}
