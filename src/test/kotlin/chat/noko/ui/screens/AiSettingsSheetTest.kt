package chat.noko.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.height
import androidx.compose.ui.Modifier
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.runComposeUiTest
import androidx.compose.ui.unit.dp
import chat.noko.core.SettingsManager
import chat.noko.core.auth.AuthManager
import chat.noko.core.platform.NokoConfig
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking

@OptIn(ExperimentalTestApi::class)
class AiSettingsSheetTest {
    /** Screen code resumes on network threads under the desktop test harness, which can deadlock it;
     *  a run stuck that way fails after this time and surefire runs it again (pom). */
    @get:org.junit.Rule
    val timeout: org.junit.rules.Timeout = org.junit.rules.Timeout.seconds(120)

    @AfterTest
    fun tearDown() = ScreenTestEnv.tearDown()

    /** With the full model list unlocked, the chat's AI sheet opens the list and a pick is stored. */
    @Test
    fun modelPickerOpensTheListAndStoresThePick() = runComposeUiTest {
        val stub = ScreenTestEnv.setUp()
        // Replaces setUp's config to unlock the full model list, keeping the same StubServer URL.
        NokoConfig.install(isDebug = false, dbgRequireApiKey = false, flagModelsUnlock = true, releaseApiServer = stub.url)
        // "Yume" is preselected so the sheet shows it as the current pick to tap.
        runBlocking { AuthManager.devLogin("mika@example.com"); SettingsManager.setSelectedModel("yume", "Yume") }
        // A fixed 700 dp height gives the sheet room for the list in the test window.
        setContent { Column(Modifier.height(700.dp)) { ChatScreenSlots.aiSettingsSheet(this) } }
        onNodeWithText("Yume").performClick()
        // The model list loads from the StubServer, so wait up to 20 s.
        waitUntil(timeoutMillis = 20_000) { onAllNodesWithText("Yume Lite").fetchSemanticsNodes().isNotEmpty() }
        onNodeWithText("Yume Lite").performClick()
        waitUntil(timeoutMillis = 5_000) { onAllNodesWithText("Internal thoughts").fetchSemanticsNodes().isNotEmpty() }
        onNodeWithText("Yume Lite").assertExists()
        // The stored value is the model id, not its display name.
        assertEquals("yume-lite", runBlocking { SettingsManager.selectedModelId.first() })
    }
}
