/*
 * Noko server stand-in (test/dev only, not the real backend): the Explore catalogue, built from
 * the users' submissions — multipart submit, list with sort/tags/cursor, detail, download count,
 * report, own submissions, delete, the taxonomy from stubs/explore-tags.json, and the card images
 * served back.
 */
package chat.noko.stubs

import java.io.File
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray

/** One part of a multipart body. */
class StubPart(val name: String, val contentType: String, val bytes: ByteArray)

/** Routes under `/v1/explore` and `/media/explore`. */
object StubExploreRoutes {

    /** Reads the taxonomy data file (see [StubSettings.taxonomyFile]). */
    fun loadTaxonomy(settings: StubSettings): JsonObject {
        // Looked up from the working directory, then from where the classes were loaded
        // (target/test-classes of the project).
        val starts = listOfNotNull(
            File("").absoluteFile,
            runCatching { File(StubExploreRoutes::class.java.protectionDomain.codeSource.location.toURI()) }.getOrNull(),
        )
        val file = settings.taxonomyFile ?: starts.asSequence()
            .flatMap { start -> generateSequence(start) { it.parentFile } }
            .map { File(it, "stubs/explore-tags.json") }
            .firstOrNull { it.isFile }
            ?: error("stubs/explore-tags.json not found from ${File("").absolutePath}; pass --taxonomy FILE")
        return Json.parseToJsonElement(file.readText()).jsonObject
    }

    private fun tagIds(st: StubState): Set<String> = st.taxonomy["categories"]!!.jsonArray
        .flatMap { c -> c.jsonObject["tags"]!!.jsonArray.map { it.jsonObject["id"]!!.jsonPrimitive.content } }.toSet()

    fun route(call: StubCall, st: StubState): Boolean {
        val seg = call.segments
        val m = call.method
        when {
            seg.size == 4 && seg[0] == "media" && seg[1] == "explore" && m == "GET" -> image(call, st, seg[2])
            seg.size < 3 || seg[0] != "v1" || seg[1] != "explore" -> return false
            seg.size == 3 && seg[2] == "characters" && m == "GET" -> list(call, st)
            seg.size == 3 && seg[2] == "tags" && m == "GET" -> call.respondJson(200, st.taxonomy)
            seg.size == 4 && seg[2] == "characters" && m == "GET" -> synchronized(st.lock) {
                val c = st.cards[seg[3]]?.takeIf { it.status == "approved" } ?: throw StubHttpError(404, "not_found", "No such character")
                call.respondJson(200, cardJson(c, call.base))
            }
            seg.size == 4 && seg[3] == "download" && m == "POST" -> synchronized(st.lock) {
                st.authenticate(call)
                val c = st.cards[seg[2]]?.takeIf { it.status == "approved" } ?: throw StubHttpError(404, "not_found", "No such character")
                c.downloads++
                call.respondJson(200, cardJson(c, call.base))
            }
            seg.size == 3 && seg[2] == "submit" && m == "POST" -> submit(call, st)
            seg.size == 4 && seg[3] == "report" && m == "POST" -> report(call, st, seg[2])
            seg.size == 3 && seg[2] == "mine" && m == "GET" -> mine(call, st)
            seg.size == 3 && m == "DELETE" -> {
                synchronized(st.lock) {
                    val (u, _) = st.authenticate(call)
                    val c = st.cards[seg[2]] ?: throw StubHttpError(404, "not_found", "No such character")
                    if (c.ownerId != u.id) throw StubHttpError(403, "forbidden", "Only the author can delete this character")
                    st.cards.remove(c.id)
                }
                call.respondNoContent()
            }
            else -> return false
        }
        return true
    }

    private fun avatarJson(c: StubCard, base: String) = buildJsonObject {
        put("thumb", "$base/media/explore/${c.id}/thumb")
        put("full", "$base/media/explore/${c.id}/full")
    }

    private fun JsonObject.text(key: String): String = (this[key] as? JsonPrimitive)?.takeIf { it.isString }?.content.orEmpty()
    private fun JsonObject.list(key: String): JsonArray = this[key] as? JsonArray ?: JsonArray(emptyList())
    private fun JsonObject.strings(key: String): List<String> = list(key).mapNotNull { (it as? JsonPrimitive)?.content }

    private fun summaryJson(c: StubCard, base: String) = buildJsonObject {
        put("id", c.id)
        put("name", c.meta.text("name"))
        put("tagline", c.meta.text("tagline"))
        put("tags", c.meta.list("tags"))
        put("avatar", avatarJson(c, base))
        put("downloads", c.downloads)
        put("created_at", c.createdAt.toString())
    }

    private fun cardJson(c: StubCard, base: String) = buildJsonObject {
        put("id", c.id)
        for (k in listOf("name", "tagline", "description", "personality", "scenario", "greeting", "example_dialogue")) put(k, c.meta.text(k))
        put("alt_greetings", c.meta.list("alt_greetings"))
        put("tags", c.meta.list("tags"))
        putJsonArray("required_modifiers") {
            c.meta.list("required_modifiers").mapNotNull { it as? JsonObject }.forEach { r ->
                addJsonObject {
                    put("id", r.text("id"))
                    put("value", (r["value"] as? JsonPrimitive)?.takeIf { it.isString }?.content)
                }
            }
        }
        put("blocked_modifiers", c.meta.list("blocked_modifiers"))
        put("avatar", avatarJson(c, base))
        put("downloads", c.downloads)
        put("created_at", c.createdAt.toString())
    }

    private fun list(call: StubCall, st: StubState) {
        val sort = call.param("sort") ?: "recent"
        if (sort != "recent" && sort != "popular") throw StubHttpError(400, "invalid_sort", "Unknown sort: $sort")
        val tags = call.query["tag"].orEmpty().filter { it.isNotBlank() }
        val offset = call.param("cursor")?.takeIf { it.isNotBlank() }?.let {
            it.toIntOrNull()?.takeIf { n -> n >= 0 } ?: throw StubHttpError(400, "invalid_cursor", "Bad cursor")
        } ?: 0
        val limit = (call.param("limit")?.toIntOrNull() ?: 24).coerceIn(1, 100)
        val page = synchronized(st.lock) {
            val matching = st.cards.values
                .filter { it.status == "approved" && it.meta.strings("tags").containsAll(tags) }
                .sortedWith(
                    if (sort == "popular") compareByDescending<StubCard> { it.downloads }.thenByDescending { it.seq }
                    else compareByDescending { it.seq },
                )
            val cards = matching.drop(offset).take(limit)
            val next = if (offset + cards.size < matching.size) (offset + cards.size).toString() else ""
            buildJsonObject {
                putJsonArray("cards") { cards.forEach { add(summaryJson(it, call.base)) } }
                put("next_cursor", next)
            }
        }
        call.respondJson(200, page)
    }

    private fun image(call: StubCall, st: StubState, id: String) {
        val c = synchronized(st.lock) { st.cards[id] } ?: throw StubHttpError(404, "not_found", "No such image")
        call.respondBytes(200, c.imageType, c.imageBytes)
    }

    private fun submit(call: StubCall, st: StubState) {
        synchronized(st.lock) { st.authenticate(call) }
        val parts = parseMultipart(call.contentType, call.body)
        val meta = parts.firstOrNull { it.name == "card" }
            ?.let { runCatching { Json.parseToJsonElement(it.bytes.decodeToString()) as JsonObject }.getOrNull() }
            ?: throw StubHttpError(400, "invalid_card", "The card part is missing or not JSON")
        val image = parts.firstOrNull { it.name == "image" }
        if (meta.text("name").isBlank()) throw StubHttpError(400, "invalid_card", "A name is required")
        if (image == null || image.bytes.isEmpty()) throw StubHttpError(400, "invalid_card", "An image is required")
        val unknown = meta.strings("tags") - tagIds(st)
        if (unknown.isNotEmpty()) throw StubHttpError(400, "invalid_card", "Unknown tags: ${unknown.joinToString()}")
        val type = image.contentType.ifBlank { "image/jpeg" }
        val card = synchronized(st.lock) {
            val (u, _) = st.authenticate(call)
            StubCard(st.newId(), ++st.cardSeq, u.id, meta, image.bytes, type, st.now()).also { st.cards[it.id] = it }
        }
        call.respondJson(200, buildJsonObject { put("id", card.id); put("status", card.status) })
    }

    private fun report(call: StubCall, st: StubState, id: String) {
        val reason = (call.json()["reason"] as? JsonPrimitive)?.content?.trim().orEmpty()
        synchronized(st.lock) {
            st.authenticate(call)
            val c = st.cards[id] ?: throw StubHttpError(404, "not_found", "No such character")
            if (reason.isBlank()) throw StubHttpError(400, "invalid_reason", "A reason is required")
            c.reports += reason
        }
        call.respondNoContent()
    }

    private fun mine(call: StubCall, st: StubState) = synchronized(st.lock) {
        val (u, _) = st.authenticate(call)
        call.respondJson(200, buildJsonObject {
            putJsonArray("cards") {
                st.cards.values.filter { it.ownerId == u.id }.sortedByDescending { it.seq }.forEach { c ->
                    addJsonObject {
                        put("id", c.id)
                        put("name", c.meta.text("name"))
                        put("status", c.status)
                        put("rejection_reason", "")
                        put("avatar", avatarJson(c, call.base))
                    }
                }
            }
        })
    }

    /**
     * Splits a multipart/form-data body into parts. Part headers are read leniently: several
     * Content-Disposition lines may appear; the name comes from the one that has it.
     */
    fun parseMultipart(contentType: String, body: ByteArray): List<StubPart> {
        val boundary = Regex("boundary=\"?([^\";]+)\"?").find(contentType)?.groupValues?.get(1)
            ?: throw StubHttpError(400, "invalid_card", "Expected multipart/form-data")
        // ISO-8859-1 maps every byte to one char, so indexes in the text are byte offsets.
        val text = String(body, Charsets.ISO_8859_1)
        val delimiter = "--$boundary"
        val parts = mutableListOf<StubPart>()
        var pos = text.indexOf(delimiter)
        while (pos >= 0) {
            val start = pos + delimiter.length
            if (text.startsWith("--", start)) break
            val next = text.indexOf(delimiter, start)
            if (next < 0) break
            val chunk = text.substring(start, next).removePrefix("\r\n").removeSuffix("\r\n")
            val split = chunk.indexOf("\r\n\r\n")
            val headerText = if (split >= 0) chunk.substring(0, split) else chunk
            val content = if (split >= 0) chunk.substring(split + 4) else ""
            var name = ""
            var type = ""
            for (line in headerText.split("\r\n")) {
                val key = line.substringBefore(':').trim().lowercase()
                val value = line.substringAfter(':', "").trim()
                when (key) {
                    "content-disposition" -> Regex("(?:^|;)\\s*name=\"?([^\";]*)\"?").find(value)?.let { name = it.groupValues[1] }
                    "content-type" -> type = value
                }
            }
            parts += StubPart(name, type, content.toByteArray(Charsets.ISO_8859_1))
            pos = next
        }
        return parts
    }
}
