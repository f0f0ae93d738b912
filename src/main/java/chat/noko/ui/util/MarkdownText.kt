/*
 * Turns a chat string into an AnnotatedString by scanning it once from left to right for a small
 * inline markdown subset. Both composables read the theme colors and pass them to appendMarkdown.
 * rememberMarkdown caches the result, keyed on the text and those colors, while parseMarkdown
 * rebuilds it on each call. Each styled span is pushed, its inner text is parsed recursively so
 * markers can nest, and then the span is popped.
 */
package chat.noko.ui.util

import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration

/**
 * Render a chat-message string with an inline markdown subset:
 * `` `code` ``, `***bold italic***`, `**bold**`, `*italic*`,
 * `~~strikethrough~~`. The result is remembered per text and theme colors.
 */
@Composable
fun rememberMarkdown(text: String): AnnotatedString {
    // The colors are read outside remember, so a theme change alters the keys and forces a
    // rebuild.
    val codeBg = MaterialTheme.colorScheme.surfaceContainerHighest
    val codeFg = MaterialTheme.colorScheme.onSurface
    val italicColor = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.45f)
    return remember(text, codeBg, codeFg, italicColor) {
        buildAnnotatedString {
            appendMarkdown(this, text, codeBg, codeFg, italicColor)
        }
    }
}

/**
 * Non-remembering variant: parses the text on every call.
 */
@Composable
fun parseMarkdown(text: String): AnnotatedString {
    val codeBg = MaterialTheme.colorScheme.surfaceContainerHighest
    val codeFg = MaterialTheme.colorScheme.onSurface
    val italicColor = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.45f)
    return buildAnnotatedString { appendMarkdown(this, text, codeBg, codeFg, italicColor) }
}

private fun appendMarkdown(
    builder: AnnotatedString.Builder,
    text: String,
    codeBg: Color,
    codeFg: Color,
    italicColor: Color,
) {
    // The checks run in order "***", "**", "*", so the longest run wins: "***hi***" becomes bold
    // italic, not bold wrapped around "*hi".
    var i = 0
    while (i < text.length) {
        // Bold italic ***text***
        if (text.startsWith("***", i)) {
            // An unclosed "***" makes end -1. The rest of the text is then styled and i jumps to
            // the end. "**" and "~~" below work the same way.
            val end = text.indexOf("***", i + 3)
            builder.pushStyle(SpanStyle(color = italicColor, fontWeight = FontWeight.Bold, fontStyle = FontStyle.Italic))
            // Recursing on the inner text lets spans nest: for "***a `b`***", the code span sits
            // inside the bold italic span.
            appendMarkdown(builder, text.substring(i + 3, end.takeIf { it >= 0 } ?: text.length), codeBg, codeFg, italicColor)
            builder.pop()
            i = if (end >= 0) end + 3 else text.length
            continue
        }
        // Bold **text**
        if (text.startsWith("**", i)) {
            val end = text.indexOf("**", i + 2)
            builder.pushStyle(SpanStyle(fontWeight = FontWeight.Bold))
            appendMarkdown(builder, text.substring(i + 2, end.takeIf { it >= 0 } ?: text.length), codeBg, codeFg, italicColor)
            builder.pop()
            i = if (end >= 0) end + 2 else text.length
            continue
        }
        // Italic *text* (not **)
        if (text[i] == '*' && i + 1 < text.length && text[i + 1] != ' ') {
            val end = text.indexOf('*', i + 1)
            // The closing '*' must not follow a space. For "*a *", end is 3 and text[2] is ' ', so
            // the first '*' stays literal and the scan resumes at index 1. Since text[i+1] is
            // never '*' here, end-1 is at least i+1.
            if (end >= 0 && text[end - 1] != ' ') {
                builder.pushStyle(SpanStyle(color = italicColor, fontStyle = FontStyle.Italic))
                appendMarkdown(builder, text.substring(i + 1, end), codeBg, codeFg, italicColor)
                builder.pop()
                i = end + 1
                continue
            } else if (end < 0) {
                builder.pushStyle(SpanStyle(color = italicColor, fontStyle = FontStyle.Italic))
                appendMarkdown(builder, text.substring(i + 1), codeBg, codeFg, italicColor)
                builder.pop()
                i = text.length
                continue
            }
            // lone asterisk — fall through to literal
            builder.append(text[i]); i++; continue
        }
        // Strikethrough ~~text~~
        if (text.startsWith("~~", i)) {
            val end = text.indexOf("~~", i + 2)
            builder.pushStyle(SpanStyle(textDecoration = TextDecoration.LineThrough))
            appendMarkdown(builder, text.substring(i + 2, end.takeIf { it >= 0 } ?: text.length), codeBg, codeFg, italicColor)
            builder.pop()
            i = if (end >= 0) end + 2 else text.length
            continue
        }
        // Inline code `text`
        if (text[i] == '`') {
            // The text inside backticks is appended raw and never parsed, so markers inside it
            // stay literal. An unclosed backtick turns the rest of the text into code.
            val end = text.indexOf('`', i + 1)
            builder.pushStyle(SpanStyle(
                color = codeFg,
                fontFamily = FontFamily.Monospace,
                background = codeBg,
            ))
            builder.append(text.substring(i + 1, end.takeIf { it >= 0 } ?: text.length))
            builder.pop()
            i = if (end >= 0) end + 1 else text.length
            continue
        }
        // Any other character is copied unchanged into the current style.
        builder.append(text[i]); i++
    }
}
