/*
 * Tests a small list built the way the recent-chats and persona screens use rememberSelectionMode.
 * Each test drives taps and long presses by node text, then checks three things: the "N selected"
 * header, the "[x] " row marks, and which ids were opened.
 */
package chat.noko.ui.util

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.runComposeUiTest
import kotlin.test.Test
import kotlin.test.assertEquals

/**
 * Selection mode as the recent-chats and persona lists use it: a long press starts it, taps then
 * toggle rows instead of opening them, and it ends when the last row is deselected or cleared.
 */
@OptIn(ExperimentalTestApi::class)
class SelectionModeTest {

    /**
     * The header and the Clear button exist only while selection.isActive, so the tests detect the
     * end of selection mode by the header being gone. Selected rows show the text "[x] id", so
     * tests must target them by that text.
     */
    @OptIn(ExperimentalFoundationApi::class)
    @Composable
    private fun ListLikeHome(ids: List<String>, opened: MutableList<String>) {
        val selection = rememberSelectionMode()
        Column {
            if (selection.isActive) {
                Text("${selection.selectedIds.size} selected")
                Text("Clear", Modifier.combinedClickable(onClick = { selection.clear() }))
            }
            ids.forEach { id ->
                val mark = if (selection.isSelected(id)) "[x] " else ""
                Text(
                    "$mark$id",
                    Modifier.combinedClickable(
                        onClick = { if (selection.isActive) selection.toggle(id) else opened += id },
                        onLongClick = { if (selection.isActive) selection.toggle(id) else selection.select(id) },
                    ),
                )
            }
        }
    }

    @Test
    fun longPressStartsSelectionTapsToggleAndLastDeselectEndsIt() = runComposeUiTest {
        val opened = mutableStateListOf<String>()
        setContent { ListLikeHome(listOf("alpha", "beta"), opened) }

        onNodeWithText("alpha").performClick()
        assertEquals(listOf("alpha"), opened.toList())

        onNodeWithText("alpha").performTouchInput { longClick() }
        onNodeWithText("1 selected").assertIsDisplayed()
        onNodeWithText("beta").performClick()
        onNodeWithText("2 selected").assertIsDisplayed()
        // In selection mode a tap no longer opens the row.
        assertEquals(listOf("alpha"), opened.toList())

        // Deselecting both rows one at a time ends selection mode without calling Clear. Because
        // the mode has ended, the following tap on the now unmarked "beta" opens it again.
        onNodeWithText("[x] alpha").performClick()
        onNodeWithText("[x] beta").performClick()
        // The substring "selected" matches any header such as "1 selected" or "2 selected". No row
        // text contains it, so this checks only that the header is gone.
        onNodeWithText("selected", substring = true).assertDoesNotExist()
        onNodeWithText("beta").performClick()
        assertEquals(listOf("alpha", "beta"), opened.toList())
    }

    @Test
    fun clearEndsSelectionWithEveryRowSelected() = runComposeUiTest {
        // This test opens no row, so the plain list passed as opened is never read.
        setContent { ListLikeHome(listOf("alpha", "beta"), mutableListOf()) }
        onNodeWithText("alpha").performTouchInput { longClick() }
        // Selection is already active, so this long press toggles "beta" into the selection
        // instead of starting a new one, giving "2 selected".
        onNodeWithText("beta").performTouchInput { longClick() }
        onNodeWithText("2 selected").assertIsDisplayed()
        onNodeWithText("Clear").performClick()
        onNodeWithText("selected", substring = true).assertDoesNotExist()
        // Clear removed the selection, so the row shows plain "alpha" again with no "[x] " mark.
        onNodeWithText("alpha").assertIsDisplayed()
    }
}
