/*
 * Renders one chat message as a bubble with an optional avatar and name, reasoning, internal
 * thoughts, the reply text and an action row. It also turns horizontal drags on character replies
 * into candidate switches or regeneration requests. Drag state lives in two remembered holders:
 * swipeOffset is the bubble's pixel shift, moved by a coroutine launched per drag delta;
 * regenProgressState is the 0..1 fill of the regeneration ring. On drag end the final offset picks
 * the action, the callback fires, and a reset block chosen by the same case brings the offset back
 * to zero.
 */
package chat.noko.ui.components

import androidx.compose.animation.core.Animatable
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.KeyboardArrowLeft
import androidx.compose.material.icons.automirrored.rounded.KeyboardArrowRight
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.SmartToy
import androidx.compose.material.icons.rounded.Delete
import androidx.compose.material.icons.rounded.Edit
import androidx.compose.material.icons.rounded.History
import androidx.compose.material.icons.rounded.Refresh
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.foundation.layout.offset
import chat.noko.model.ChatMessage
import chat.noko.model.PersonaEntry
import chat.noko.ui.components.streaming.StreamingTextSlideUp
import chat.noko.ui.util.rememberMarkdown
import kotlin.math.abs
import kotlin.math.roundToInt
import kotlinx.coroutines.launch

/**
 * One chat message. User messages sit right, the character's left. A null callback means that
 * action is not offered; action buttons hide while a reply is generating. Dragging a character
 * reply sideways past a threshold shows the previous/next candidate ([onSwipe] with -1/+1) or,
 * past the last candidate, asks for a new one ([onRegenerate]).
 */
@Composable
fun MessageBubble(
    message: ChatMessage,
    persona: PersonaEntry?,
    character: PersonaEntry?,
    showAvatar: Boolean,
    showName: Boolean,
    reduceMotion: Boolean,
    isStreaming: Boolean,
    isGenerating: Boolean,
    onRegenerate: (() -> Unit)?,
    onEdit: (() -> Unit)?,
    onRewind: (() -> Unit)?,
    onDelete: (() -> Unit)?,
    onSwipe: ((Int) -> Unit)?,
) {
    val isUser = message.role == ChatMessage.Role.USER
    // The user's messages show the persona, the character's messages show the character; either
    // may be null.
    val speaker = if (isUser) persona else character
    val colors = MaterialTheme.colorScheme
    val scope = rememberCoroutineScope()
    // Offset in pixels; negative means the bubble was dragged left.
    val swipeOffset = remember { Animatable(0f) }
    // Kept as a raw MutableState so the drag handler can write it outside composition and the ring
    // below recomposes on it.
    val regenProgressState = remember { mutableStateOf(0f) }
    // 96 dp converted to pixels, e.g. 192 px at density 2.0; both the action threshold and the
    // progress scale use it.
    val thresholdPx = with(LocalDensity.current) { 96.dp.toPx() }
    // Only character replies drag, never while a reply is generating, and only if at least one
    // drag action exists.
    val canDrag = !isUser && !isGenerating && (onSwipe != null || onRegenerate != null)
    // A reply never regenerated has swipeCount 1 and activeIndex 0, so it counts as the last
    // candidate, and dragging it left goes straight to regeneration.
    val lastCandidate = message.activeIndex >= message.swipeCount - 1

    val dragModifier = if (canDrag) {
        // The detector restarts when any key changes, so its callbacks see the current candidate
        // position and handlers.
        Modifier.pointerInput(message.id, lastCandidate, onSwipe, onRegenerate, reduceMotion) {
            detectHorizontalDragGestures(
                onDragEnd = {
                    val offset = swipeOffset.value
                    // Dragging left asks for the next candidate, right for the previous one.
                    val direction = if (offset < 0f) 1 else -1
                    val past = abs(offset) >= thresholdPx
                    // Past the threshold the offset springs back after the action; below it, the
                    // default spring; with reduced motion it snaps.
                    val reset = when {
                        // Null selects the snap path below instead of an animated reset.
                        reduceMotion -> null
                        // Same case as the regenerate branch below, so the reset matches the
                        // action taken.
                        past && direction == 1 && lastCandidate && onRegenerate != null ->
                            MessageBubbleRegenerateSpringBack(swipeOffset, regenProgressState)
                        // Any other past-threshold drag with a swipe handler gets the swipe reset.
                        past && onSwipe != null -> MessageBubbleSwipeSpringBack(swipeOffset, regenProgressState)
                        // Past the threshold but with no action to take, e.g. dragging right with
                        // onSwipe null.
                        past -> MessageBubblePastThresholdSpringBack(swipeOffset, regenProgressState)
                        else -> MessageBubbleDefaultSpringBack(swipeOffset, regenProgressState)
                    }
                    when {
                        // With the threshold at 192 px, an offset of -200 px on the last candidate
                        // regenerates, while -120 px only springs back. When onRegenerate is null
                        // this branch still matches and does nothing, so the swipe branch is not
                        // tried.
                        past && direction == 1 && lastCandidate -> onRegenerate?.invoke()
                        // Dragging right past the threshold sends -1 for the previous candidate
                        // and dragging left sends +1.
                        past && onSwipe != null -> onSwipe(direction)
                    }
                    if (reset != null) {
                        // The chosen reset block also owns clearing the regeneration ring.
                        scope.launch(block = reset)
                    } else {
                        // With reduced motion the ring clears at once and the offset jumps to
                        // zero.
                        regenProgressState.value = 0f
                        scope.launch { swipeOffset.snapTo(0f) }
                    }
                },
                onDragCancel = {
                    scope.launch(block = MessageBubbleDefaultSpringBack(swipeOffset, regenProgressState))
                },
            ) { change, dragAmount ->
                change.consume()
                // Each delta is applied in its own launched coroutine, so `swipeOffset.value` may
                // lag. The progress line adds `dragAmount` to make up for that: offset -100 plus
                // delta -20 with a 192 px threshold gives 120/192 ≈ 0.63. A rightward drag goes
                // negative and is clamped to 0.
                scope.launch(block = MessageBubbleDragOffset(swipeOffset, dragAmount))
                // Progress toward a regeneration shows only when dragging left on the last candidate.
                regenProgressState.value = if (lastCandidate && onRegenerate != null) {
                    (-(swipeOffset.value + dragAmount) / thresholdPx).coerceIn(0f, 1f)
                } else 0f
            }
        }
    } else Modifier

    // The user's bubbles pack to the end edge and the character's to the start edge.
    Row(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 4.dp),
        horizontalArrangement = if (isUser) Arrangement.End else Arrangement.Start,
        verticalAlignment = Alignment.Top,
    ) {
        // The character's avatar comes before the bubble, the user's after it (see below).
        if (showAvatar && !isUser) {
            BubbleAvatar(speaker, Icons.Filled.SmartToy)
            Spacer(Modifier.width(8.dp))
        }
        // A weight without fill lets the column shrink to its content while still leaving room for
        // the avatar beside it.
        Column(
            modifier = Modifier.weight(1f, fill = false),
            horizontalAlignment = if (isUser) Alignment.End else Alignment.Start,
        ) {
            if (showName && speaker != null) {
                Text(
                    speaker.name,
                    style = MaterialTheme.typography.labelMedium,
                    color = colors.onSurfaceVariant,
                    modifier = Modifier.padding(horizontal = 4.dp, vertical = 2.dp),
                )
            }
            // The offset lambda is read at layout time, so dragging moves the bubble without
            // recomposing it. Because `offset` comes before the drag modifier, the touch area
            // moves with the bubble.
            Column(
                modifier = Modifier
                    .offset { IntOffset(swipeOffset.value.roundToInt(), 0) }
                    .then(dragModifier)
                    .widthIn(max = 640.dp)
                    .background(
                        if (isUser) colors.primaryContainer else colors.surfaceContainerHigh,
                        if (isUser) RoundedCornerShape(18.dp, 4.dp, 18.dp, 18.dp) else RoundedCornerShape(4.dp, 18.dp, 18.dp, 18.dp),
                    )
                    .padding(horizontal = 14.dp, vertical = 10.dp),
            ) {
                // Copied to locals so the null checks smart-cast.
                val reasoning = message.reasoning
                // The order inside the bubble is reasoning, then internal thoughts, then the reply
                // text, then any block reason.
                if (!reasoning.isNullOrEmpty()) ThoughtsBlock(reasoning)
                val thoughts = message.internalThoughts
                if (!thoughts.isNullOrEmpty()) {
                    Text(
                        thoughts,
                        style = MaterialTheme.typography.bodyMedium,
                        fontStyle = FontStyle.Italic,
                        color = colors.onSurfaceVariant,
                        modifier = Modifier.padding(bottom = 6.dp),
                    )
                }
                val textColor = if (isUser) colors.onPrimaryContainer else colors.onSurface
                // While streaming, the raw text slides up as it grows; markdown is rendered only
                // once the message is final.
                if (isStreaming) {
                    StreamingTextSlideUp(message.content, isStreaming = true, style = MaterialTheme.typography.bodyLarge.copy(color = textColor))
                } else {
                    Text(rememberMarkdown(message.content), style = MaterialTheme.typography.bodyLarge, color = textColor)
                }
                val blockReason = message.blockReason
                // The reason shows only when the message is blocked and a reason is present.
                if (message.blocked && blockReason != null) {
                    Text(blockReason, style = MaterialTheme.typography.bodySmall, color = colors.error)
                }
            }
            val regenProgress by regenProgressState
            // The ring appears only once a leftward drag on the last candidate has begun.
            if (regenProgress > 0f) {
                CircularProgressIndicator(progress = { regenProgress }, modifier = Modifier.padding(4.dp).size(16.dp), strokeWidth = 2.dp)
            }
            // All actions hide during generation, matching the drag lock in `canDrag`.
            if (!isGenerating) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // The arrows and counter need more than one candidate. The counter is 1-based:
                    // activeIndex 1 of 3 reads "2/3".
                    if (onSwipe != null && message.swipeCount > 1) {
                        BubbleAction(Icons.AutoMirrored.Rounded.KeyboardArrowLeft, "Previous reply") { onSwipe(-1) }
                        Text(
                            "${message.activeIndex + 1}/${message.swipeCount}",
                            style = MaterialTheme.typography.labelMedium,
                            color = colors.onSurfaceVariant,
                        )
                        BubbleAction(Icons.AutoMirrored.Rounded.KeyboardArrowRight, "Next reply") { onSwipe(1) }
                    }
                    // Each remaining action shows only when its callback is non-null.
                    if (onRegenerate != null) BubbleAction(Icons.Rounded.Refresh, "Regenerate", onRegenerate)
                    if (onEdit != null) BubbleAction(Icons.Rounded.Edit, "Edit", onEdit)
                    if (onRewind != null) BubbleAction(Icons.Rounded.History, "Rewind to here", onRewind)
                    if (onDelete != null) BubbleAction(Icons.Rounded.Delete, "Delete", onDelete)
                }
            }
        }
        if (showAvatar && isUser) {
            Spacer(Modifier.width(8.dp))
            BubbleAvatar(speaker, Icons.Filled.Person)
        }
    }
}

/** The speaker's avatar beside a bubble; the fallback icon when the speaker is unknown. */
@Composable
private fun BubbleAvatar(speaker: PersonaEntry?, fallbackIcon: ImageVector) {
    // Both branches use size 32, so bubbles line up whether or not the speaker is known.
    if (speaker != null) {
        NokoAvatar(speaker, fallbackIcon, 32)
    } else {
        NokoAvatar("", null, fallbackIcon, 32)
    }
}

/** A small icon button under a bubble. */
@Composable
private fun BubbleAction(icon: ImageVector, label: String, onClick: () -> Unit) {
    // The 18 dp icon inside a 32 dp button keeps the action row compact under the bubble.
    IconButton(onClick = onClick, modifier = Modifier.size(32.dp)) {
        Icon(icon, contentDescription = label, modifier = Modifier.size(18.dp), tint = MaterialTheme.colorScheme.onSurfaceVariant)
    }
}

/** The model's reasoning, collapsed to a header until tapped. */
@Composable
private fun ThoughtsBlock(reasoning: String) {
    // Starts collapsed and, because it is only remembered, goes back to collapsed whenever this
    // block leaves composition.
    var expanded by remember { mutableStateOf(false) }
    Column(modifier = Modifier.padding(bottom = 6.dp)) {
        // The arrow glyph shows the current state, and tapping the header toggles it.
        Text(
            if (expanded) "Thoughts ▾" else "Thoughts ▸",
            style = MaterialTheme.typography.labelMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            modifier = Modifier.clickable { expanded = !expanded },
        )
        if (expanded) {
            // The reasoning text is dimmed to 70% alpha so it reads as secondary to the reply.
            Text(
                reasoning,
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.7f),
            )
        }
    }
}
