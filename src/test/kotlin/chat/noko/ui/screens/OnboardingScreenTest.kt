package chat.noko.ui.screens

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.runComposeUiTest
import chat.noko.core.SettingsManager
import chat.noko.core.auth.AuthManager
import chat.noko.core.auth.AuthState
import chat.noko.model.PersonaType
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlin.test.assertTrue
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking

@OptIn(ExperimentalTestApi::class)
class OnboardingScreenTest {
    /** Screen code resumes on network threads under the desktop test harness, which can deadlock it;
     *  a run stuck that way fails after this time and surefire runs it again (pom). */
    @get:org.junit.Rule
    val timeout: org.junit.rules.Timeout = org.junit.rules.Timeout.seconds(120)

    @AfterTest
    fun tearDown() = ScreenTestEnv.tearDown()

    /** Desktop has no passkeys: the code shown is approved on another device, and onboarding ends. */
    @Test
    fun deviceLinkSignInEndsSignedInWithStarterPersona() = runComposeUiTest {
        val stub = ScreenTestEnv.setUp()
        // With no personas stored, the starter persona is the only one afterwards.
        ScreenTestEnv.clearEntries(PersonaType.PERSONA)
        // The stub server approves device links for this address. The nickname and persona checked
        // below are "yuki".
        stub.settings.approveDevicesFor = "yuki@example.com"
        var done = false
        setContent { OnboardingScreen(onComplete = { done = true }) }
        onNodeWithText("Waiting for approval", substring = true).assertExists()
        // Allows time for the approval to be picked up while the code is shown.
        waitUntil(timeoutMillis = 30_000) { done }

        val state = AuthManager.state.value
        assertIs<AuthState.SignedIn>(state)
        assertEquals("yuki", state.user.nickname)
        runBlocking {
            assertEquals("yuki", SettingsManager.accountUsername.first())
            assertTrue(SettingsManager.onboardingComplete.first())
        }
        val personas = ScreenTestEnv.entries(PersonaType.PERSONA)
        // Exactly one persona, named after the account, is created.
        assertEquals(listOf("yuki"), personas.map { it.name })
        // The starter persona is also made the selected one.
        assertEquals(personas[0].id, runBlocking { SettingsManager.selectedPersonaId.first() })
    }
}
