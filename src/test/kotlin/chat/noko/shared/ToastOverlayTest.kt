package chat.noko.shared

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.ui.Modifier
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.runComposeUiTest
import chat.noko.ui.theme.NokoTheme
import kotlin.io.path.createTempDirectory
import kotlin.test.BeforeTest
import kotlin.test.Test
import kotlin.test.assertEquals

/**
 * The app-wide toast: a shown message appears over the screen, leaves after about 2.5 s, and the
 * overlay never blocks the screen under it.
 */
@OptIn(ExperimentalTestApi::class)
class ToastOverlayTest {

    @BeforeTest
    fun scratchHome() {
        // The overlay reads the reduce-motion setting, which lives under ~/.noko.
        System.setProperty("user.home", createTempDirectory("noko-toast").toString())
    }

    @Test
    fun messageShowsOverTheScreenThenGoes() = runComposeUiTest {
        var clicks = 0
        setContent {
            NokoTheme(darkTheme = false) {
                Box(Modifier.fillMaxSize()) {
                    Button(onClick = { clicks++ }) { Text("Under") }
                    ToastOverlay(modifier = Modifier.fillMaxSize())
                }
            }
        }
        // The clock is advanced by hand, so the toast's lifetime runs in test time.
        mainClock.autoAdvance = false
        NokoToast.show("Saved")
        // 500 ms is well inside the toast's life.
        mainClock.advanceTimeBy(500)
        onNodeWithText("Saved").assertExists()
        // The click lands on the button under the toast, so the overlay lets input through.
        onNodeWithText("Under").performClick()
        assertEquals(1, clicks)

        // 3.5 s in total, past the 2.5 s life.
        mainClock.advanceTimeBy(3_000)
        onNodeWithText("Saved").assertDoesNotExist()
    }
}
