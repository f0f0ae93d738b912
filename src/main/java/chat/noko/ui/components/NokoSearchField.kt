/*
 * Renders a pill-shaped, single-line text field with a leading search icon and a clear button that
 * appears only while there is text. The query is held by the caller: typing and clearing both go
 * back through `onQueryChange`. Auto-focus uses a remembered `FocusRequester` that is attached to
 * the field and asked for focus from an effect once composition is applied.
 */
package chat.noko.ui.components

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color

/**
 * A rounded single-line search box with a clear button while [query] is not empty.
 * [autoFocus] takes the keyboard focus when shown; [compact] uses the smaller body text.
 */
@Composable
fun NokoSearchField(
    query: String,
    onQueryChange: (String) -> Unit,
    placeholder: String,
    modifier: Modifier = Modifier,
    autoFocus: Boolean = false,
    compact: Boolean = false,
) {
    // Remembering the requester keeps the same instance across recompositions, so the instance
    // attached by the modifier is the one asked for focus.
    val focusRequester = remember { FocusRequester() }
    // The indicator colours are transparent and the container colour is the same focused or not.
    // The field's look therefore does not change on focus.
    TextField(
        value = query,
        onValueChange = onQueryChange,
        modifier = modifier.focusRequester(focusRequester),
        placeholder = { Text(placeholder) },
        leadingIcon = NokoSearchFieldIcons.searchIcon,
        trailingIcon = if (query.isNotEmpty()) {
            { IconButton(onClick = { onQueryChange("") }, content = NokoSearchFieldIcons.clearIcon) }
        } else {
            // A null trailing icon removes the slot entirely, so an empty field shows no clear
            // button and reserves no space for one.
            null
        },
        singleLine = true,
        textStyle = if (compact) MaterialTheme.typography.bodyMedium else MaterialTheme.typography.bodyLarge,
        shape = RoundedCornerShape(50),
        colors = TextFieldDefaults.colors(
            focusedContainerColor = MaterialTheme.colorScheme.surfaceContainerHigh,
            unfocusedContainerColor = MaterialTheme.colorScheme.surfaceContainerHigh,
            focusedIndicatorColor = Color.Transparent,
            unfocusedIndicatorColor = Color.Transparent,
            disabledIndicatorColor = Color.Transparent,
        ),
    )
    // The effect is keyed on `Unit`, so it runs once each time the field enters composition with
    // `autoFocus` set. It does not run again on each keystroke.
    if (autoFocus) {
        // Effects run after composition is applied, when `focusRequester` is already attached to
        // the field. Asking for focus during composition itself would throw.
        LaunchedEffect(Unit) { focusRequester.requestFocus() }
    }
}
