package com.pelberio.mika.core.memory

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * The memory items, kept through [persistence]. A write that repeats an item already kept (same
 * kind and content) strengthens that item instead of adding a second one. Every write hands back
 * a [Change] whose undo token takes back that write alone. Items from extraction that wait
 * for approval are [MemoryStatus.pending] until approved.
 */
class MemoryStore(
    private val persistence: MemoryPersistence,
    val clock: () -> Long,
    private val newId: () -> String,
    private val maxItems: Int = MAX_ITEMS,
) {
    private val _items = MutableStateFlow<List<MemoryItem>>(emptyList())
    val items: StateFlow<List<MemoryItem>> = _items.asStateFlow()

    /** Null until the file was read; the load error when it could not be. */
    private var loaded = false
    private var loadError: Exception? = null

    /** Undo token → the id of the item written and that item before the write (null when it was new). */
    private val undo = LinkedHashMap<String, Pair<String, MemoryItem?>>()

    init {
        load()
    }

    @Synchronized private fun load() {
        try {
            _items.value = persistence.load()
            loaded = true
            loadError = null
        } catch (e: Exception) {
            loadError = e
        }
    }

    /** Adds an active item. */
    fun add(kind: MemoryKind, content: String, keywords: List<String>, source: MemorySource): Result<Change> =
        write(kind, content, keywords, source, MemoryStatus.active)

    /** Adds an item that waits for the user's approval. */
    fun putPending(kind: MemoryKind, content: String, keywords: List<String>, source: MemorySource): Result<Change> =
        write(kind, content, keywords, source, MemoryStatus.pending)

    @Synchronized private fun write(
        kind: MemoryKind,
        content: String,
        keywords: List<String>,
        source: MemorySource,
        status: MemoryStatus,
    ): Result<Change> {
        if (!loaded) load()
        if (!loaded) return Result.failure(MemoryRejected("unavailable"))
        val text = content.trim()
        if (text.isEmpty() || text.length > MAX_CONTENT) return Result.failure(MemoryRejected("too_long"))
        if (Sensitive.matches(text) || keywords.any(Sensitive::matches)) return Result.failure(MemoryRejected("sensitive"))
        val before = _items.value
        val now = clock()
        val same = before.firstOrNull { it.kind == kind && normal(it.content) == normal(text) }
        val (after, item, noteKind) = if (same != null) {
            val merged = same.copy(
                keywords = (same.keywords + keywords).distinct().take(MAX_KEYWORDS),
                strength = same.strength + 1,
                updatedAt = now,
                // Saying again what waits for approval is not an approval; an active item stays active.
                status = if (status == MemoryStatus.active) MemoryStatus.active else same.status,
            )
            Triple(before.map { if (it.id == same.id) merged else it }, merged, NoteKind.strengthened)
        } else {
            if (before.size >= maxItems) return Result.failure(MemoryRejected("memory_full"))
            val fresh = MemoryItem(
                id = newId(), kind = kind, content = text, keywords = keywords.distinct().take(MAX_KEYWORDS),
                status = status, source = source, createdAt = now, updatedAt = now,
            )
            Triple(before + fresh, fresh, if (status == MemoryStatus.pending) NoteKind.pending else NoteKind.saved)
        }
        return runCatching { commit(after) }.map {
            val token = newId()
            undo[token] = item.id to same
            while (undo.size > MAX_UNDO) undo.remove(undo.keys.first())
            Change(item, noteKind, token)
        }.recoverCatching { throw MemoryRejected("unavailable", it.message ?: "unavailable") }
    }

    /** Takes back the write of [token] and nothing else; false when the token is unknown. */
    @Synchronized fun undo(token: String): Boolean {
        val (id, prior) = undo.remove(token) ?: return false
        val list = if (prior == null) _items.value.filter { it.id != id } else _items.value.map { if (it.id == id) prior else it }
        return runCatching { commit(list) }.isSuccess
    }

    /** Makes a pending item active. */
    @Synchronized fun approve(pendingId: String): Boolean {
        val item = _items.value.firstOrNull { it.id == pendingId && it.status == MemoryStatus.pending } ?: return false
        return runCatching {
            commit(_items.value.map { if (it.id == item.id) it.copy(status = MemoryStatus.active, updatedAt = clock()) else it })
        }.isSuccess
    }

    /** Removes the item [id]. */
    @Synchronized fun forget(id: String): Result<Unit> {
        if (_items.value.none { it.id == id }) return Result.failure(NoSuchElementException(id))
        return runCatching { commit(_items.value.filter { it.id != id }) }
    }

    /** Notes that a run used the items [ids]. */
    @Synchronized fun inUse(ids: Collection<String>) {
        if (ids.isEmpty()) return
        val now = clock()
        runCatching {
            commit(_items.value.map { if (it.id in ids) it.copy(uses = it.uses + 1, lastUsedAt = now) else it })
        }
    }

    @Synchronized fun clearAll() {
        undo.clear()
        _items.value = emptyList()
        runCatching { persistence.save(emptyList()) }
    }

    private fun commit(list: List<MemoryItem>) {
        persistence.save(list)
        _items.value = list
    }

    private fun normal(s: String) = s.lowercase().filter { it.isLetterOrDigit() }

    companion object {
        const val MAX_ITEMS = 500
        const val MAX_CONTENT = 200
        const val MAX_KEYWORDS = 8
        private const val MAX_UNDO = 64

        /** Secrets that are never kept: card and id numbers, passwords, codes, keys. */
        private object Sensitive {
            private val PATTERNS = listOf(
                Regex("(?<![0-9])[0-9]{13,19}(?![0-9])"),
                Regex("(?<![0-9])[0-9]{17}[0-9Xx](?![0-9A-Za-z])"),
                Regex("(?i)(password|passwd|密码|口令|验证码|pin码|cvv|api[ _-]?key|token)\\s*[:：=是为]?\\s*\\S+"),
                Regex("\\b(sk|pk|ghp)[-_][A-Za-z0-9_-]{12,}\\b"),
            )

            fun matches(s: String): Boolean = PATTERNS.any { it.containsMatchIn(s) }
        }
    }
}
