/*
 * Drives ExportPassphraseDialog and NicknameField through text input and clicks, and observes only
 * what reaches their callbacks and what text is shown. The dialog tests show validation running
 * when Export is pressed: a short passphrase, then a mismatch, each blocks the confirm callback,
 * and any edit clears the shown error. The 256-character cap is checked by replacing a valid
 * passphrase with a longer one and seeing the old value survive. The nickname test records every
 * value passed to onValueChange and then sets a state-backed error, checking that it takes the
 * hint's place and marks the field in semantics.
 */
package chat.noko.ui.components

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.runComposeUiTest
import chat.noko.ui.theme.NokoTheme
import chat.noko.ui.util.rememberShakeController
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull

/**
 * The validated text fields as their screens use them: the export passphrase dialog (minimum
 * length, confirmation match, 256-character cap) and the onboarding nickname field (input
 * sanitised, the error shown in place of the hint).
 */
@OptIn(ExperimentalTestApi::class)
class ValidatedFieldsTest {

    @Test
    fun exportDialogConfirmsOnlyALongEnoughMatchingPassphrase() = runComposeUiTest {
        var confirmed: String? = null
        // The count 2 appears in the title as "Export 2 characters"; confirmed records what the
        // dialog hands on.
        setContent { NokoTheme(darkTheme = false) { ExportPassphraseDialog(2, { confirmed = it }, {}) } }
        onNodeWithText("Export 2 characters").assertIsDisplayed()

        onNodeWithText("Passphrase").performTextInput("short")
        onNodeWithText("Confirm passphrase").performTextInput("short")
        // Both fields hold 5 characters, under the minimum of 8, so the length error shows and the
        // callback is not called.
        onNodeWithText("Export").performClick()
        onNodeWithText("Use at least 8 characters.").assertIsDisplayed()
        assertNull(confirmed)

        // Any edit clears the error; a longer passphrase that differs is a mismatch.
        onNodeWithText("Passphrase").performTextInput("-and-longer")
        onNodeWithText("Use at least 8 characters.").assertDoesNotExist()
        onNodeWithText("Export").performClick()
        onNodeWithText("The passphrases don't match.").assertIsDisplayed()
        assertNull(confirmed)

        // Appending the same suffix makes both fields short-and-longer, so Export hands that value
        // on.
        onNodeWithText("Confirm passphrase").performTextInput("-and-longer")
        onNodeWithText("Export").performClick()
        assertEquals("short-and-longer", confirmed)
    }

    @Test
    fun passphraseLongerThan256IsDroppedWhole() = runComposeUiTest {
        var confirmed: String? = null
        setContent { NokoTheme(darkTheme = false) { ExportPassphraseDialog(1, { confirmed = it }, {}) } }
        onNodeWithText("Passphrase").performTextInput("kept-passphrase")
        // 257 characters is one over the cap. The replacement is rejected whole, so the field
        // keeps kept-passphrase and is not cut to a shorter string.
        onNodeWithText("Passphrase").performTextReplacement("x".repeat(257))
        onNodeWithText("Confirm passphrase").performTextInput("kept-passphrase")
        onNodeWithText("Export").performClick()
        assertEquals("kept-passphrase", confirmed)
    }

    @Test
    fun nicknameIsSanitisedAndErrorReplacesHint() = runComposeUiTest {
        var error by mutableStateOf<String?>(null)
        var last = ""
        setContent {
            NokoTheme(darkTheme = false) {
                var nickname by remember { mutableStateOf("") }
                NicknameField(
                    value = nickname,
                    onValueChange = { nickname = it; last = it },
                    label = "Nickname",
                    hint = "Letters, digits, . _ -",
                    error = error,
                    shake = rememberShakeController(),
                )
            }
        }
        onNodeWithText("Nickname").performTextInput("Noko Fan!_2.0-")
        // Lower-cased, with the space and the exclamation mark removed; letters, digits,
        // underscore, dot and hyphen are kept.
        assertEquals("nokofan_2.0-", last)
        onNodeWithText("Letters, digits, . _ -").assertIsDisplayed()

        onNodeWithText("Nickname").performTextReplacement("A".repeat(40))
        // Forty letters come back as 32 lower-case ones: an over-long nickname is cut, whereas an
        // over-long passphrase edit is dropped entirely.
        assertEquals("a".repeat(32), last)

        error = "Taken"
        onNodeWithText("Taken").assertIsDisplayed()
        onNodeWithText("Letters, digits, . _ -").assertDoesNotExist()
        val field = onNodeWithText("Nickname").fetchSemanticsNode()
        // The error also reaches accessibility as the Error semantics property, not only as
        // visible text.
        assertEquals(true, field.config.contains(SemanticsProperties.Error))
    }
}
