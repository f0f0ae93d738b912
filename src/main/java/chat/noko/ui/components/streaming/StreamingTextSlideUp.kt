package chat.noko.ui.components.streaming

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.style.TextGeometricTransform

import chat.noko.ui.util.parseMarkdown

/**
 * Text style "Slide up".
 * Glues character-by-character reveal on top of native markdown highlighting. The most recently
 * arrived glyphs fade and stretch slightly at the leading edge so the new content slides in. Older
 * glyphs settle toward full opacity, and standard markdown styling is applied via [parseMarkdown].
 * When streaming is complete, the bespoke frontier effect drops away and only markdown remains.
 */
@Composable
fun StreamingTextSlideUp(
    text: String,
    isStreaming: Boolean,
    modifier: Modifier = Modifier,
    style: TextStyle,
) {
    val displayed = rememberStreamingReveal(text)
    // Stripping applies only while characters are still pending, so finished text keeps its real
    // trailing characters.
    val renderText = if (isStreaming && displayed.length < text.length) {
        stripTrailingDelimiters(displayed)
    } else displayed

    val parsed = parseMarkdown(renderText)
    // The frontier needs pending characters as well as a streaming flag; once the reveal catches
    // up, plain markdown is shown.
    val showFrontier = isStreaming && displayed.length < text.length && parsed.isNotEmpty()

    val annotated = if (!showFrontier) {
        parsed
    } else {
        val fadeLen = 5
        // Styles the last five glyphs, or fewer for short text; span is at least 1 so the division
        // below never divides by zero.
        val start = (parsed.length - fadeLen).coerceAtLeast(0)
        val span = (parsed.length - start).coerceAtLeast(1)
        val onSurf = MaterialTheme.colorScheme.onSurface
        buildAnnotatedString {
            append(parsed)
            for (i in start until parsed.length) {
                val age = (parsed.length - 1 - i).toFloat()
                // Example with five glyphs: the last has age 0 and t 1, so alpha 0.1 and scaleX
                // 1.18; age 4 gives t 0.2, alpha 0.82.
                val t = (1f - age / span).coerceIn(0f, 1f)
                // Fade down to 10% opacity at the frontier
                val alpha = 1f - (t * 0.9f)
                // Subtle horizontal stretch on the newest glyphs — simulates a quick "slide-in"
                val scaleX = 1f + (t * 0.18f)
                // Added over any markdown spans already in parsed, replacing their colour and
                // transform for these glyphs.
                addStyle(
                    SpanStyle(
                        color = onSurf.copy(alpha = alpha),
                        textGeometricTransform = TextGeometricTransform(scaleX = scaleX),
                    ),
                    i, i + 1,
                )
            }
        }
    }

    Text(annotated, modifier = modifier, style = style)
}
