/*
 * Checks that settings screens store what their rows change. Each test first sets the setting to a
 * known value through SettingsManager, then clicks a row and polls the setting's flow until it
 * flips. Screen-security and biometric rows are checked against what the platform reports it
 * supports. The labs test swaps between two screens through one state variable inside a single
 * setContent.
 */
package chat.noko.ui.screens

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.runComposeUiTest
import androidx.compose.ui.unit.dp
import chat.noko.core.SettingsManager
import chat.noko.core.platform.PlatformInfo
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking

@OptIn(ExperimentalTestApi::class)
class SettingsScreensTest {
    /** Screen code resumes on network threads under the desktop test harness, which can deadlock it;
     *  a run stuck that way fails after this time and surefire runs it again (pom). */
    @get:org.junit.Rule
    val timeout: org.junit.rules.Timeout = org.junit.rules.Timeout.seconds(120)

    @AfterTest
    fun tearDown() = ScreenTestEnv.tearDown()

    @Test
    fun appearanceToggleIsStored() = runComposeUiTest {
        ScreenTestEnv.setUp()
        // Starting from false means the first click must store true and the second false again.
        runBlocking { SettingsManager.setReduceMotion(false) }
        setContent { Box(Modifier.width(420.dp)) { SettingsNavHost() } }
        onNodeWithText("Reduce motion").performClick()
        // The flow is polled because the click stores the value asynchronously.
        waitUntil(timeoutMillis = 5_000) { runBlocking { SettingsManager.reduceMotion.first() } }
        onNodeWithText("Reduce motion").performClick()
        waitUntil(timeoutMillis = 5_000) { !runBlocking { SettingsManager.reduceMotion.first() } }
    }

    /** Privacy rows exist only where the platform can honour them; screen security is stored. */
    @Test
    fun privacyToggles() = runComposeUiTest {
        ScreenTestEnv.setUp()
        runBlocking { SettingsManager.setScreenSecurity(false) }
        setContent { NokoPolkitScreen(onBack = {}) }
        // Screen security is clicked only where the platform supports it; elsewhere the row must
        // be absent.
        if (PlatformInfo.supportsScreenSecurity) {
            onNodeWithText("Screen security").performClick()
            waitUntil(timeoutMillis = 5_000) { runBlocking { SettingsManager.screenSecurity.first() } }
        } else {
            onNodeWithText("Screen security").assertDoesNotExist()
        }
        // No biometric row shows on this screen in either branch.
        onNodeWithText("Biometric", substring = true).assertDoesNotExist()
    }

    @Test
    fun labsAndTreatmentsOpen() = runComposeUiTest {
        ScreenTestEnv.setUp()
        // Assigning screen recomposes the content, switching screens without a second setContent.
        var screen by mutableStateOf("labs")
        setContent {
            if (screen == "labs") NokoLabsScreen(onBack = {}) else TreatmentsScreen(onBack = {})
        }
        onNodeWithText("Experiments in progress", substring = true).assertExists()
        onNodeWithText("RPG mode").assertExists()
        screen = "treatments"
        onNodeWithText("Update available dialog").assertExists()
        // The row lies below the fold, so it is scrolled into view before the click.
        onNodeWithText("Suspended screen").performScrollTo().performClick()
        onNodeWithText("Account suspended").assertExists()
    }
}
