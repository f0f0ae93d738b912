package chat.noko.ui.screens

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.runComposeUiTest
import chat.noko.core.auth.AuthManager
import chat.noko.core.auth.UsageSnapshot
import chat.noko.core.platform.NokoConfig
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlinx.coroutines.runBlocking

@OptIn(ExperimentalTestApi::class)
class ChatQuotaCardTest {
    /** Screen code resumes on network threads under the desktop test harness, which can deadlock it;
     *  a run stuck that way fails after this time and surefire runs it again (pom). */
    @get:org.junit.Rule
    val timeout: org.junit.rules.Timeout = org.junit.rules.Timeout.seconds(120)

    @AfterTest
    fun tearDown() = ScreenTestEnv.tearDown()

    /** At the daily cap the chat shows the quota card; its button asks for Usage and limits. */
    @Test
    fun quotaCardOpensUsageAndLimits() = runComposeUiTest {
        val stub = ScreenTestEnv.setUp()
        // Reinstalls the config with debug on, after setUp installed it with debug off. The dev
        // sign-in and forced usage below run under this config.
        NokoConfig.install(isDebug = true, releaseApiServer = stub.url)
        runBlocking { AuthManager.devLogin("quota@example.com") }
        // No message is sent: this forced snapshot alone puts the chat at the daily cap.
        AuthManager.debugForceUsage(UsageSnapshot("test", 1_000_000L, 1_000_000L, 0L))
        var opened: SettingsDeepLink? = null
        setContent { ChatScreen(null, {}, false, {}, onOpenSettings = { opened = it }) }
        onNodeWithText("Resets in ", substring = true).assertExists()
        // Guards against the "Resets in " prefix being rendered twice.
        onAllNodesWithText("Resets in Resets in", substring = true).assertCountEquals(0)
        onNodeWithText("Get more messages").performClick()
        // The button reports the Usage and limits deep link through onOpenSettings and does not
        // navigate itself.
        assertEquals(SettingsDeepLink.BILLING_AND_USAGE, opened)
    }
}
