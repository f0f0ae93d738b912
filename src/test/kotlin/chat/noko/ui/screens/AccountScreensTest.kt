package chat.noko.ui.screens

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.runComposeUiTest
import chat.noko.core.auth.AuthApi
import chat.noko.core.auth.AuthManager
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlinx.coroutines.runBlocking

@OptIn(ExperimentalTestApi::class)
class AccountScreensTest {
    /** Screen code resumes on network threads under the desktop test harness, which can deadlock it;
     *  a run stuck that way fails after this time and surefire runs it again (pom). */
    @get:org.junit.Rule
    val timeout: org.junit.rules.Timeout = org.junit.rules.Timeout.seconds(120)

    @AfterTest
    fun tearDown() = ScreenTestEnv.tearDown()

    private fun androidx.compose.ui.test.ComposeUiTest.waitForText(text: String, substring: Boolean = false) =
        waitUntil(conditionDescription = "text '$text' shown", timeoutMillis = 20_000) {
            onAllNodesWithText(text, substring = substring).fetchSemanticsNodes().isNotEmpty()
        }

    @Test
    fun nicknameChange() = runComposeUiTest {
        ScreenTestEnv.setUp()
        // The second sign-in is the one the screen shows.
        runBlocking { AuthManager.devLogin("taken@example.com"); AuthManager.devLogin("hana@example.com") }
        setContent { AccountScreen(onBack = {}, onMyCharacters = {}, onSecurity = {}, onUsage = {}) }
        onNodeWithText("Edit").performClick()
        // A taken nickname is refused in AuthManagerTest: the field's shake, started from a network
        // thread, can deadlock the desktop test harness (never the app, where it runs on the EDT).
        onNode(hasSetTextAction()).performTextReplacement("hana_b")
        onNodeWithText("Save").performClick()
        waitForText("hana_b")
        assertEquals("hana_b", AuthManager.currentUser()?.nickname)
    }

    @Test
    fun sessionsListAndRevoke() = runComposeUiTest {
        ScreenTestEnv.setUp()
        // Two sign-ins of one account: the first becomes "another device".
        runBlocking { AuthManager.devLogin("sora@example.com"); AuthManager.devLogin("sora@example.com") }
        setContent { SecurityScreen(onBack = {}, onApproveNewDevice = {}) }
        // The list has loaded once the current session is marked.
        waitForText("(this device)", substring = true)
        val revokeButtons = { onAllNodesWithText("Revoke").fetchSemanticsNodes().size }
        val before = revokeButtons()
        onAllNodesWithText("Revoke")[0].performClick()
        onAllNodesWithText("Revoke").onLast().performClick()
        // Two taps remove exactly one session.
        waitUntil(timeoutMillis = 10_000) { revokeButtons() == before - 1 }
        // The current session is kept; only another one goes.
        assertEquals(before - 1, runBlocking { AuthManager.listSessions() }.count { !it.current })
    }

    @Test
    fun approveDeviceLink() = runComposeUiTest {
        val stub = ScreenTestEnv.setUp()
        runBlocking { AuthManager.devLogin("kai@example.com") }
        // A second client on the same StubServer acts as the new device.
        val other = AuthApi(stub.url)
        val start = runBlocking { other.deviceStart() }
        setContent { DeviceLinkApproveScreen(onBack = {}) }
        // The lowercased code is still accepted.
        onNode(hasSetTextAction()).performTextInput(start.user_code.lowercase())
        waitForText("Approve")
        onNodeWithText("Approve").performClick()
        waitForText("Device approved", substring = true)
        // The other client's poll sees the approval and the approving account.
        val poll = runBlocking { other.devicePoll(start.device_code) }
        assertEquals("approved", poll.status)
        assertEquals("kai", poll.user?.nickname)
    }

    @Test
    fun usageShowsTheDaysUse() = runComposeUiTest {
        val stub = ScreenTestEnv.setUp()
        val user = runBlocking { AuthManager.devLogin("rin@example.com") }
        // The StubServer's state is written under its own lock; 250_000 micros is $0.25 of the
        // $1.00.
        synchronized(stub.state.lock) { stub.state.dayUsage(user.id).costMicros = 250_000L }
        // Drops cached usage so the screen fetches the new figure.
        AuthManager.invalidateUsageCache()
        setContent { UsageLimitsScreen(onBack = {}) }
        waitForText("$0.25 of $1.00 used")
        // Billing is unsupported here: both buy cards say so.
        assertEquals(2, onAllNodesWithText("Purchases are not available here.").fetchSemanticsNodes().size)
    }
}
