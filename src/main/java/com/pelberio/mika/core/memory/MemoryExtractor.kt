package com.pelberio.mika.core.memory

import com.pelberio.mika.core.model.Author
import com.pelberio.mika.core.model.ChatModel
import com.pelberio.mika.core.model.Message
import com.pelberio.mika.core.model.Part
import com.pelberio.mika.core.model.Role
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull

/**
 * After a run, asks [model] which lasting facts, preferences and procedures the user's own words
 * state. Each proposal must quote the user verbatim; proposals that don't are dropped, and the
 * rest go into the store ([autoApprove]: active, else pending).
 */
class MemoryExtractor(
    private val model: ChatModel,
    private val autoApprove: Boolean = true,
) {
    suspend fun extract(
        utterances: List<String>,
        related: List<MemoryItem>,
        store: MemoryStore,
        source: (String) -> MemorySource,
    ): List<Change> {
        if (utterances.isEmpty()) return emptyList()
        val known = related.joinToString("\n") { "- [${it.kind}] ${it.content}" }.ifEmpty { "(none)" }
        val said = utterances.joinToString("\n") { "- $it" }
        val ask = "Known memories:\n$known\n\nThe user said:\n$said"
        val reply = model.complete(INSTRUCTION, listOf(Message(Role.User, listOf(Part.Text(ask)), Author.User)), emptyList())
        val text = reply.parts.filterIsInstance<Part.Text>().joinToString("") { it.text }
        val out = ArrayList<Change>()
        for (p in proposals(text).take(MAX_PER_RUN)) {
            val kind = MemoryKind.entries.firstOrNull { it.name == p.kind } ?: continue
            // The quote must be the user's own words, or the proposal is dropped.
            if (p.quote.isBlank() || utterances.none { it.contains(p.quote) }) continue
            val src = source(p.quote.trim())
            val result = if (autoApprove) store.add(kind, p.content, p.keywords, src)
            else store.putPending(kind, p.content, p.keywords, src)
            result.getOrNull()?.let { out += it }
        }
        return out
    }

    private data class Proposal(val kind: String, val content: String, val quote: String, val keywords: List<String>)

    private fun proposals(text: String): List<Proposal> {
        val start = text.indexOf('[')
        val end = text.lastIndexOf(']')
        if (start < 0 || end <= start) return emptyList()
        val arr = runCatching { Json.parseToJsonElement(text.substring(start, end + 1)) as? JsonArray }.getOrNull()
            ?: return emptyList()
        return arr.mapNotNull { e ->
            val o = e as? JsonObject ?: return@mapNotNull null
            fun s(k: String) = (o[k] as? JsonPrimitive)?.contentOrNull
            Proposal(
                s("kind") ?: return@mapNotNull null,
                s("content") ?: return@mapNotNull null,
                s("quote").orEmpty(),
                (o["keywords"] as? JsonArray)?.mapNotNull { (it as? JsonPrimitive)?.contentOrNull }.orEmpty(),
            )
        }
    }

    companion object {
        private const val MAX_PER_RUN = 5
        private const val MAX_RELATED = 20

        private const val INSTRUCTION =
            "You keep a small memory about the user. From what the user said, list only lasting facts about the user, " +
                "their preferences, or how they want a kind of task done, that are not already known. Skip one-off " +
                "requests, secrets, passwords, codes, card or id numbers. Answer with a JSON array only, each item " +
                "{\"kind\": \"fact\"|\"preference\"|\"procedure\", \"content\": one third-person sentence of at most " +
                "200 characters, \"quote\": the user's exact words it rests on, \"keywords\": up to 8 search words}. " +
                "Answer [] when there is nothing to keep."

        /** The kept items that touch what the user said, for the model to see what is known. */
        fun related(utterances: List<String>, items: List<MemoryItem>): List<MemoryItem> {
            val index = MemoryIndex(items)
            return utterances.flatMap { index.search(it, MAX_RELATED) }
                .sortedByDescending { it.second }
                .map { it.first }
                .distinctBy { it.id }
                .take(MAX_RELATED)
        }

        /** The turn notes for [changes]. */
        fun notes(changes: List<Change>): List<MemoryNote> = changes.map { c ->
            MemoryNote(
                kind = c.kind,
                memoryId = c.item.id,
                undoToken = c.undoToken,
                pendingId = c.item.id.takeIf { c.item.status == MemoryStatus.pending },
            )
        }
    }
}
