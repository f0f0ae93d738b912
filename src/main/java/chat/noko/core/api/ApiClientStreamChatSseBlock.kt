package chat.noko.core.api

import chat.noko.core.ThinkTagStripper
import chat.noko.core.platform.NokoConfig
import chat.noko.model.api.StreamChunk
import io.ktor.client.plugins.sse.ClientSSESession
import java.util.concurrent.CancellationException
import kotlinx.coroutines.channels.ProducerScope

/**
 * Frame handler for one SSE stream. Events reach scope in arrival order, and send suspends while
 * the channel is full.
 */
internal class ApiClientStreamChatSseBlock(
    private val stripper: ThinkTagStripper,
    private val scope: ProducerScope<StreamEvent>,
) : suspend (ClientSSESession) -> Unit {
    /**
     * Each SSE event is decoded on its own; stripper state carries across events, so one instance
     * serves exactly one stream.
     */
    override suspend fun invoke(session: ClientSSESession) {
        // collect returns when the server ends the stream. The tail flush below runs only then,
        // not after a thrown exception.
        session.incoming.collect { event ->
            val data = event.data?.trim().orEmpty()
            // Blank keep-alive frames and the "[DONE]" sentinel carry no JSON and are skipped
            // before decoding.
            if (data.isEmpty() || data == "[DONE]") return@collect
            try {
                // A frame may carry an error, usage and choices together; they are handled in that
                // order, and an error stops the rest.
                val chunk = json.decodeFromString(StreamChunk.serializer(), data)
                // An in-band error chunk is raised as an ApiException.
                chunk.error?.let { throw ApiException(humanizeApiError(it.code, it.message)) }
                // Usage totals are emitted only when both prompt and completion counts are present.
                chunk.usage?.let { usage ->
                    val promptTokens = usage.promptTokens ?: return@let
                    // A missing cached count becomes 0, but a missing prompt or completion count
                    // drops the whole usage event.
                    val completionTokens = usage.completionTokens ?: return@let
                    scope.send(
                        StreamEvent.Usage(
                            promptTokens = promptTokens,
                            completionTokens = completionTokens,
                            cachedTokens = usage.promptTokensDetails?.cachedTokens ?: 0,
                        ),
                    )
                }

                // A chunk with no choices, such as a usage-only chunk, ends processing of this
                // event here.
                val delta = chunk.choices.firstOrNull()?.delta ?: return@collect

                // Explicit thinking fields (reasoning_content, reasoning or thinking) are emitted directly.
                val explicitReasoning = delta.reasoningContent ?: delta.reasoning ?: delta.thinking
                // Only the first non-null of the three fields is used: an empty reasoningContent
                // hides a non-empty reasoning.
                if (!explicitReasoning.isNullOrEmpty()) {
                    scope.send(StreamEvent.Reasoning(explicitReasoning))
                }

                // The stripper splits content into reasoning, internal thoughts and content; route each to its own event.
                delta.content?.let { raw ->
                    if (raw.isNotEmpty()) {
                        // Tag text can be split across chunks, so the stripper may hold part of
                        // raw back until later feeds or flush.
                        val out = stripper.feed(raw)
                        // If one feed yields all three parts, they are sent in this fixed order,
                        // not in their order within raw.
                        if (out.reasoning.isNotEmpty()) scope.send(StreamEvent.Reasoning(out.reasoning))
                        if (out.internalThoughts.isNotEmpty()) {
                            scope.send(StreamEvent.InternalThoughts(out.internalThoughts))
                        }
                        if (out.content.isNotEmpty()) scope.send(StreamEvent.Content(out.content))
                    }
                }
            } catch (e: ApiException) {
                // Rethrown before the catch-all below, so a server-reported error ends the stream
                // instead of being skipped as a bad frame.
                throw e
            } catch (e: CancellationException) {
                // Cancellation must propagate so the collector stops when the producer scope is
                // cancelled; the catch-all would otherwise swallow it.
                throw e
            } catch (e: Throwable) {
                // A single malformed frame shouldn't kill the whole generation. Skip it; surface in debug.
                if (NokoConfig.isDebug) println("Noko stream: skipped undecodable chunk: ${e.message}")
            }
        }
        // Flush whatever is still buffered once the stream ends.
        val tail = stripper.flush()
        // The order reasoning, internal thoughts, content matches the per-chunk order above.
        if (tail.reasoning.isNotEmpty()) scope.send(StreamEvent.Reasoning(tail.reasoning))
        if (tail.internalThoughts.isNotEmpty()) scope.send(StreamEvent.InternalThoughts(tail.internalThoughts))
        if (tail.content.isNotEmpty()) scope.send(StreamEvent.Content(tail.content))
    }
}
