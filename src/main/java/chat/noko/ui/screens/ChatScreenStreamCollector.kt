/*
 * Collects streamed events for one assistant reply and folds them into the message at assistantIdx
 * in a Compose snapshot list. Reasoning, internal-thought and content text each build up in their
 * own StringBuilder. The list entry is replaced by a copy at most once per 32 ms window, and all
 * three event kinds share that window through lastUiUpdate. Content chunks also drive a NokoGuard
 * scan every 50 tokens, a haptic tick on every second chunk holding a space or newline, and a
 * reasoning duration measured from the first reasoning token to the first content token. All
 * buffers and counters are passed in, so whoever builds the collector owns them and sees every
 * update.
 */
package chat.noko.ui.screens

import androidx.compose.runtime.snapshots.SnapshotStateList

import chat.noko.core.NokoGuard
import chat.noko.core.api.StreamEvent
import chat.noko.core.auth.AuthManager
import chat.noko.model.ChatMessage
import chat.noko.model.PersonaEntry
import chat.noko.ui.platform.NokoHaptics

import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.atomic.AtomicReference

import kotlin.time.Clock
import kotlin.time.ExperimentalTime

import kotlinx.coroutines.flow.FlowCollector

/**
 * assistantIdx must point at an existing entry of messages, and each write replaces that entry
 * with a copy rather than changing it in place, so the snapshot list records the change.
 */
@OptIn(ExperimentalTime::class)
internal class ChatScreenStreamCollector(
                        private val reasoningStartMs: AtomicReference<Long?>,
                        private val reasoningBuffer: StringBuilder,
                        private val lastUiUpdate: AtomicLong,
                        private val messages: SnapshotStateList<ChatMessage>,
                        private val assistantIdx: Int,
                        private val internalThoughtsBuffer: StringBuilder,
                        private val reasoningDurationMs: AtomicReference<Long?>,
                        private val contentBuffer: StringBuilder,
                        private val contentTokenCount: AtomicInteger,
                        private val lastGuardCheck: AtomicInteger,
                        private val activePersona: PersonaEntry?,
                        private val haptics: NokoHaptics,
                        private val wordCount: AtomicInteger,
                    ) : FlowCollector<StreamEvent> {
                        /**
                         * Handles one event per call, and only Content events can end the stream
                         * early.
                         */
                        override suspend fun emit(event: StreamEvent) {
                            when (event) {
                                is StreamEvent.Reasoning -> {
                                    // Capture when reasoning starts (first token)
                                    if (reasoningStartMs.get() == null) {
                                        // Set only on the first reasoning token, so later chunks
                                        // don't move the start time that reasoningDurationMs is
                                        // measured from.
                                        reasoningStartMs.set(Clock.System.now().toEpochMilliseconds())
                                    }
                                    reasoningBuffer.append(event.text)
                                    val now = Clock.System.now().toEpochMilliseconds()
                                    // With lastUiUpdate at 1000, a chunk arriving at 1030 is only
                                    // buffered, while one at 1033 is published. Held-back text
                                    // reaches the entry with the next published copy, because the
                                    // whole buffer is written each time.
                                    if (now - lastUiUpdate.get() > 32) {
                                        lastUiUpdate.set(now)
                                        messages[assistantIdx] = messages[assistantIdx].copy(
                                            reasoning = reasoningBuffer.toString(),
                                        )
                                    }
                                }
                                is StreamEvent.InternalThoughts -> {
                                    // Internal thoughts are accumulated separately
                                    internalThoughtsBuffer.append(event.text)
                                    val now = Clock.System.now().toEpochMilliseconds()
                                    if (now - lastUiUpdate.get() > 32) {
                                        lastUiUpdate.set(now)
                                        messages[assistantIdx] = messages[assistantIdx].copy(
                                            internalThoughts = internalThoughtsBuffer.toString(),
                                        )
                                    }
                                }
                                is StreamEvent.Content -> {
                                    // Capture reasoning duration when content starts
                                    if (reasoningDurationMs.get() == null && reasoningStartMs.get() != null) {
                                        // Computed at most once, and only if reasoning began. For
                                        // example, reasoning starting at 5000 and the first
                                        // content at 7400 gives 2400 ms.
                                        reasoningDurationMs.set(Clock.System.now().toEpochMilliseconds() - reasoningStartMs.get()!!)
                                    }
                                    contentBuffer.append(event.text)
                                    contentTokenCount.incrementAndGet()
                                    
                                    // Mid-stream NokoGuard scan (every 50 tokens, once past threshold)
                                    if (contentTokenCount.get() >= 50 && contentTokenCount.get() - lastGuardCheck.get() >= 50) {
                                        lastGuardCheck.set(contentTokenCount.get())
                                        val snapshot = contentBuffer.toString()
                                        // Scans all content so far, together with the persona name
                                        // (null without a persona) and every message before the
                                        // assistant entry.
                                        val violation = NokoGuard.scan(
                                            snapshot,
                                            activePersona?.name,
                                            messages.subList(0, assistantIdx),
                                        )
                                        if (violation != null) {
                                            // Written at once, outside the 32 ms throttle, so the
                                            // blocked entry holds the full buffer and the reason
                                            // as "label [code]". Empty reasoning and thought
                                            // buffers are stored as null.
                                            messages[assistantIdx] = messages[assistantIdx].copy(
                                                content = contentBuffer.toString(),
                                                blocked = true,
                                                blockReason = "${violation.label} [${violation.code}]",
                                                reasoning = reasoningBuffer.toString().takeIf { it.isNotEmpty() },
                                                reasoningDurationMs = reasoningDurationMs.get(),
                                                internalThoughts = internalThoughtsBuffer.toString().takeIf { it.isNotEmpty() },
                                            )
                                            haptics.reject()
                                            // Throwing ends the collect call and with it the
                                            // stream. Because it is a CancellationException,
                                            // coroutines treat it as cancellation rather than as
                                            // an ordinary failure.
                                            throw CancellationException("NokoGuard")
                                        }
                                    }
                                    
                                    val now = Clock.System.now().toEpochMilliseconds()
                                    if (now - lastUiUpdate.get() > 32) {
                                        lastUiUpdate.set(now)
                                        // Empty reasoning or thought buffers are written as null,
                                        // so a reply without reasoning carries no empty reasoning
                                        // text.
                                        messages[assistantIdx] = messages[assistantIdx].copy(
                                            content = contentBuffer.toString(),
                                            reasoning = reasoningBuffer.toString().takeIf { it.isNotEmpty() },
                                            reasoningDurationMs = reasoningDurationMs.get(),
                                            internalThoughts = internalThoughtsBuffer.toString().takeIf { it.isNotEmpty() },
                                        )
                                    }
                                    
                                    // Haptic tick every 2 words
                                    // Chunks containing a space or newline are counted as words
                                    if (event.text.contains(' ') || event.text.contains('\n')) {
                                        // The count goes up by one per chunk, not per word: a
                                        // chunk holding several spaces still counts once, so ticks
                                        // come on the 2nd, 4th and 6th such chunk.
                                        wordCount.incrementAndGet()
                                        if (wordCount.get() % 2 == 0) {
                                            haptics.tick()
                                        }
                                    }
                                }
                                is StreamEvent.Usage -> {
                                    // Usage reported - drop the cached usage
                                    AuthManager.invalidateUsageCache()
                                }
                            }
                        }
                    }
